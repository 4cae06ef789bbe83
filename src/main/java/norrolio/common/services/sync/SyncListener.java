package norrolio.common.services.sync;

/**
 * Told of each sync and of each adapter run; the class is null when it cannot be loaded.
 */
public interface SyncListener {

	void onSyncStarted();

	void onSyncSuccess();

	void onSyncFailure();

	/**
	 * The three adapter calls take the class, or null, as above.
	 */
	void onAdapterStart(Class adapterClass);

	void onAdapterSuccess(Class adapterClass);

	void onAdapterFailure(Class adapterClass);
}
