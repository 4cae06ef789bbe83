/*
 * Reports game analytics through static methods that share one lazily started
 * GoogleAnalyticsTracker. Page views go to that tracker, while events are built into paths and
 * sent through RemoteLogger. setApplication must run before any tracking call, because the tracker
 * is started with the stored application and every path is prefixed from its package name.
 * trackPage records a page view and then passes the same page on to trackEvent.
 */
package platforms.Android;

import java.util.concurrent.locks.ReentrantLock;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import norrolio.common.logger.LogLevel;
import norrolio.common.logger.RemoteLogger;
import norrolio.gameconsole.services.ServiceHelper;

public class AnalyticsTracker {
	private static volatile GoogleAnalyticsTracker tracker;
	private static GameApplication application;

	private static final ReentrantLock trackerLock = new ReentrantLock();

	/**
	 * Double-checked locking: the outer test skips the lock once the tracker is set, and the inner
	 * one stops two threads that both saw null from starting it twice.
	 */
	private static void initTracker() {
		if (tracker == null) {
			trackerLock.lock();
			try {
				if (tracker == null) {
					// Published only once configured, so a caller that skips the lock never sees it
					// half set up.
					GoogleAnalyticsTracker configured = GoogleAnalyticsTracker.getInstance();
					configured.start("YOUR_GA_ACCOUNT_ID", 20, application);
					configured.setDebug(false);
					configured.setDryRun(false);
					tracker = configured;
				}
			} finally {
				trackerLock.unlock();
			}
		}
	}

	/**
	 * Example: event "/level/start" with values 3 and true logs "track:/game_" plus the last
	 * package segment plus "/level/start/3/true". Only one leading slash is dropped, and a null or
	 * empty event logs nothing.
	 */
	public static void trackEvent(final String event, Object... values) {
		initTracker();

		StringBuilder builder = new StringBuilder();
		if (event != null) {
			String path = event;
			if (path.length() != 0) {
				if (path.startsWith("/")) {
					path = path.substring(1);
				}
				builder.setLength(0);
				builder.append("track:/game_");
				builder.append(ServiceHelper.lastSegment(application.getPackageName()));
				builder.append("/");
				builder.append(path);
				for (int i = 0; i < values.length; i++) {
					builder.append("/").append(values[i]);
				}
				RemoteLogger.getInstance().log(LogLevel.INFO, null, builder.toString(), null, true);
				RemoteLogger.getInstance().dumpDeferred();
			}
		}
	}

	public static void setApplication (GameApplication application) { AnalyticsTracker.application = application; }

	public static boolean setCustomVar(int index, final String name, String value) {
		initTracker();
		return tracker != null ? tracker.setCustomVar(index, name, value) : false;
	}

	public static boolean setReferrer(final String referrer) {
		initTracker();
		return tracker != null ? tracker.setReferrer(referrer) : false;
	}

	public static void trackPage(String page) {
		initTracker();
		if (page != null) {
			// Every leading slash is removed, so "//menu" becomes "menu". A page made only of
			// slashes ends up empty and is skipped.
			while (page.indexOf('/') == 0) {
				page = page.substring(1);
			}
			if (page.length() != 0) {

				String fullPage = String.format("/game_%s/%s", ServiceHelper.lastSegment(application.getPackageName()), page);
				tracker.trackPageView(fullPage);

				trackEvent(page);
			}
		}
	}
}
