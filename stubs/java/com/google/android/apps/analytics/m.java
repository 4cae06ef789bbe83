package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tracker of the analytics library (com.google.android.apps.analytics, obfuscated
 * name m), which no registry serves. It has only the members the game calls; it keeps each hit in
 * memory and writes it to the log instead of sending it.
 */
public class m {
	private static m instance;

	/** Hits recorded since the process started, oldest first. */
	public static final List<String> hits = new ArrayList<String>();

	private String account;
	private int dispatchPeriod;
	private boolean debug;
	private boolean dryRun;
	private String referrer;

	/** The shared tracker. */
	public static synchronized m a() {
		if (instance == null) {
			instance = new m();
		}
		return instance;
	}

	/** Starts the tracker for an account, dispatching every dispatchPeriod seconds. */
	public void a(String account, int dispatchPeriod, Context context) {
		this.account = account;
		this.dispatchPeriod = dispatchPeriod;
	}

	/** Debug logging on or off. */
	public void a(boolean debug) {
		this.debug = debug;
	}

	/** Dry run (nothing sent) on or off. */
	public void b(boolean dryRun) {
		this.dryRun = dryRun;
	}

	/** Sets a custom variable; false for an index outside 1..5 or a null name. */
	public boolean a(int index, String name, String value) {
		if (index < 1 || index > 5 || name == null) {
			return false;
		}
		record("customVar:" + index + ":" + name + "=" + value);
		return true;
	}

	/** Sets the install referrer; false when there is none. */
	public boolean b(String referrer) {
		if (referrer == null) {
			return false;
		}
		this.referrer = referrer;
		record("referrer:" + referrer);
		return true;
	}

	/** Tracks a page view. */
	public void a(String page) {
		record("pageView:" + page);
	}

	private void record(String hit) {
		synchronized (hits) {
			hits.add(hit);
		}
		Log.i("GoogleAnalyticsTracker", hit);
	}
}
