package norrolio.common.services.sync.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.logger.LogUtil;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterSource;

/**
 * Process-wide list of sync adapters that SyncIntentService iterates on every sync.
 */
public class AdapterRegistry implements SyncAdapterSource {

	/**
	 * Private Constructor
	 */
	private AdapterRegistry() {
		// Copy-on-write lets the service iterate safely while other threads register adapters.
		adapters = new CopyOnWriteArrayList();
	}

	private static volatile AdapterRegistry instance;
	private static final Object LOCK = new Object();
	/**
	 * Singleton-style Access to AdapterRegistry.
	 * 
	 * @return returns the shared AdapterRegistry instance.
	 */

	public static AdapterRegistry getInstance() {
		// Lazy double-checked initialization; the volatile field publishes the instance with its list.
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new AdapterRegistry();
				}
			}

		}
		return instance;
	}

	@Override
	public Collection getAdapters() {
		// Callers get a read-only view; adding adapters goes only through registerAdapter.
		return Collections.unmodifiableList(adapters);
	}

	private List adapters;

	/**
	 * Adds the given adapter to the internal adapters list.
	 * @param adapter the adapter to add.
	 */
	public void registerAdapter(SyncAdapter adapter) {
		LogUtil.logDebug("Attempting to register syncAdapter: %s" , adapter);
		if (adapter != null)
			synchronized (LOCK) {
				if (adapters.contains(adapter))
					LogUtil.logError("Failed registering syncAdapter: %s, reason:already registered",
							adapter.getClass().getName());
				else {
					boolean added = adapters.add(adapter);
					if (added)
						LogUtil.logDebug("Registered syncAdapter: %s" , adapter
								.getClass().getName());

				}
			}
	}
}
