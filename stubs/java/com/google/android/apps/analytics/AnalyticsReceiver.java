package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the install-referrer receiver of the analytics library
 * (com.google.android.apps.analytics), which no registry serves: it hands the "referrer" extra of
 * the INSTALL_REFERRER broadcast to the tracker.
 */
public class AnalyticsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null) {
			GoogleAnalyticsTracker.getInstance().setReferrer(referrer);
		}
	}
}
