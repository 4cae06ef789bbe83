/*
 * Turns SyncIntentService broadcasts into calls on the SyncManager's listeners. The adapter.class
 * extra, when present, is resolved to a Class through this receiver's class loader without
 * initializing it, and is passed to the adapter callbacks; a missing or unresolvable name gives
 * null. Dispatch holds the listener list's lock, calls listeners in list order, and logs any
 * exception both locally and remotely.
 */
package norrolio.common.services.sync.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import norrolio.common.logger.LogLevel;
import norrolio.common.logger.LogUtil;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.services.sync.SyncListener;

/**
 * Dispatches between the sync service and sync listeners.
 */
class SyncReceiver extends BroadcastReceiver {
	final SyncManager manager;

	SyncReceiver(SyncManager manager) {
		this.manager = manager;
	}

	/**
	 * Formats the arguments first, then prefixes the receiver's tag before handing the text to
	 * LogUtil.
	 */
	private void logDebug(String format, Object... args) {
		LogUtil.logDebug(String.format("SyncServiceBroadcastReceiver %s", String.format(format, args)));
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Class adapterClass = null;
		String className = intent
				.getStringExtra("adapter.class");
		if (className != null) {
			try {
				// With initialize false the class is loaded without running its static
				// initializers; on ClassNotFoundException the failure is logged and adapterClass
				// stays null.
				adapterClass = Class.forName(className, false, SyncReceiver.class.getClassLoader());
				LogUtil.logDebug("SyncServiceBroadcastReceiver got class extra: " + adapterClass);
			} catch (ClassNotFoundException e) {
				LogUtil.logException(e, "SyncServiceBroadcastReceiver failed in finding class name: %s", className);
			}
		}

		LogUtil.logDebug("Got broadcast: %s", action);
        // Iterating a synchronizedList requires holding its monitor, which also blocks addListener
        // until the dispatch ends.
        synchronized (manager.listeners) {
            // The try wraps the whole loop, so an exception from one listener skips the listeners
            // after it for this broadcast.
            try {
                for (SyncListener listener : (List<SyncListener>) manager.listeners) {
                    // Actions outside this chain reach no listener; SyncManager's filter admits
                    // only these six.
                    if ("norrolio.common.components.sync.impl.SyncIntentService.SYNC_STARTED".equals(action)) {
                        logDebug("Dispatching: onSyncStarted");
                        listener.onSyncStarted();
                    } else if ("norrolio.common.components.sync.impl.SyncIntentService.SYNC_SUCCESS".equals(action)) {
                        logDebug("Dispatching: onSyncSuccess");
                        listener.onSyncSuccess();
                    } else if ("norrolio.common.components.sync.impl.SyncIntentService.SYNC_FAILURE".equals(action)) {
                        logDebug("SyncServiceBroadcastReceiver Dispatching: onSyncFailure");
                        listener.onSyncFailure();
                    } else if ("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_STARTED".equals(action)) {
                        logDebug("Dispatching: onAdapterStart(%s)", adapterClass == null ? "(null)" : adapterClass.getName());
                        listener.onAdapterStart(adapterClass);
                    } else if ("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_SUCCESS".equals(action)) {
                        logDebug("Dispatching: onAdapterSuccess(%s)", adapterClass == null ? "(null)" : adapterClass.getName());
                        listener.onAdapterSuccess(adapterClass);
                    } else if ("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_FAILURE".equals(action)) {
                        logDebug("Dispatching: onAdapterFailure(%s)", adapterClass == null ? "(null)" : adapterClass.getName());
                        listener.onAdapterFailure(adapterClass);
                    }
                }
            } catch (Exception e) {
                // Compile the stacktrace and log it!
                StringBuilder sb = new StringBuilder();
                // The remote log receives the exception class, the message and each stack frame on
                // its own line, so the trace survives as plain text.
                sb.append("Exception: ");
                sb.append(e.getClass().toString());
                sb.append("\nMessage: ");
                sb.append(e.getMessage());
                sb.append("\n");
                StackTraceElement[] elements = e.getStackTrace();
                for (StackTraceElement elem : elements) {
                    sb.append(elem.toString());
                    sb.append("\n");
                }
                RemoteLogger.getInstance().log(LogLevel.ERROR,
                        "SyncServiceBroadcastReceiver", sb.toString(), null,
                        false);
                LogUtil.logException(e, "Exception in SyncServiceBroadcastReceiver");
            }
        }
	}
}
