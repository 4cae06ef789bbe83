package norrolio.common.services.sync;

/**
 * Gets the time of the last successful sync; returns true on success.
 */
public interface SyncAdapter {

	/**
	 * Returns true when the sync succeeded.
	 */
	boolean sync(long lastSuccessfulSyncTimestamp);
}
