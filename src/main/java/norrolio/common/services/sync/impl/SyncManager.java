/*
 * Gives app code a way to start a sync and follow its progress. requestSync sends an ACTION_SYNC
 * intent to SyncIntentService, and the constructor registers a SyncReceiver that relays that
 * service's broadcasts to the listeners added here.
 */
package norrolio.common.services.sync.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import norrolio.common.logger.LogUtil;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncRequester;

public class SyncManager implements SyncRequester {

	protected Context context;
	/**
	 * SyncReceiver holds this list's monitor while it iterates, so an addListener call waits until
	 * the current dispatch ends.
	 */
	protected List listeners = Collections.synchronizedList(new ArrayList());

	public SyncManager(Context context) {
		this.context = context;

		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.SYNC_STARTED");
		filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.SYNC_SUCCESS");
		filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.SYNC_FAILURE");
		filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_STARTED");
		filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_SUCCESS");
		filter.addAction("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_FAILURE");
		filter.addDataScheme("package");
		filter.addDataAuthority(context.getPackageName(), null);
		// Each constructed SyncManager registers its own receiver, so two managers on one context
		// each relay every broadcast to their own listeners.
		this.context.registerReceiver(new SyncReceiver(this), filter);
	}

	@Override
	public void requestSync() {
		LogUtil.logDebug("Sync. requested.");
		// The service still applies its minimum interval and block flag, so a request can end with
		// no sync and no broadcast.
		startSyncService(Intent.ACTION_SYNC);
	}

	protected void startSyncService(String action) {
		Intent i = new Intent();
		i.setClass(context, SyncIntentService.class);
		i.setAction(action);
		context.startService(i);
	}

	@Override
	public void addListener(SyncListener listener) {
		this.listeners.add(listener);
	}

}
