package norrolio.common.services.sync;

/**
 * Asks the sync service to run and registers listeners for its broadcasts.
 */
public interface SyncRequester {

	/**
	 * Only asks for a run; results reach listeners added here.
	 */
	void requestSync();

	void addListener(SyncListener listener);
}
