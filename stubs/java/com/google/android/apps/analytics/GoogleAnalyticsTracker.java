package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tracker of the analytics library (com.google.android.apps.analytics), which no
 * registry serves. It has only the members the game calls; it keeps each hit in memory and writes
 * it to the log instead of sending it.
 */
public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker instance;

	/** Hits recorded since the process started, oldest first. */
	public static final List<String> hits = new ArrayList<String>();

	private String account;
	private int dispatchPeriod;
	private boolean debug;
	private boolean dryRun;
	private String referrer;

	/** The shared tracker. */
	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	/** Starts the tracker for an account, dispatching every dispatchPeriod seconds. */
	public void start(String account, int dispatchPeriod, Context context) {
		// Only stores these; unlike the library, no hit is ever dispatched, whatever the period.
		this.account = account;
		this.dispatchPeriod = dispatchPeriod;
	}

	/** Debug logging on or off. */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** Dry run (nothing sent) on or off. */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	/** Sets a custom variable; false for an index outside 1..5 or a null name. */
	public boolean setCustomVar(int index, String name, String value) {
		if (index < 1 || index > 5 || name == null) {
			return false;
		}
		record("customVar:" + index + ":" + name + "=" + value);
		return true;
	}

	/** Sets the install referrer; false when there is none. */
	public boolean setReferrer(String referrer) {
		if (referrer == null) {
			return false;
		}
		this.referrer = referrer;
		record("referrer:" + referrer);
		return true;
	}

	/** Tracks a page view. */
	public void trackPageView(String page) {
		record("pageView:" + page);
	}

	private void record(String hit) {
		synchronized (hits) {
			hits.add(hit);
		}
		Log.i("GoogleAnalyticsTracker", hit);
	}
}
