/*
 * Runs registered sync adapters in a background IntentService and schedules the next run through
 * AlarmManager. The static configure call must come first: until then onCreate cancels the pending
 * alarm and onHandleIntent drops every intent. An ACTION_SYNC intent passes a minimum-interval
 * check, the persisted block flag and an optional shared lock, then calls each adapter with the
 * last successful sync time and broadcasts progress as package-scoped intents. The FilePrefs store
 * holds the success and attempt timestamps, a failure counter and the block flag. Success
 * schedules the regular interval, and failure schedules an exponential backoff retry with random
 * jitter.
 */
package norrolio.common.services.sync.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Collection;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import norrolio.common.WakeLockMonitor;
import norrolio.common.logger.LogLevel;
import norrolio.common.logger.LogUtil;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.net.FilePrefs;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterSource;
import norrolio.common.services.sync.SyncLockProvider;
import android.app.IntentService;

public class SyncIntentService extends IntentService {
	/**
	 * Retry, jitter and interval settings, written only by configure; values are minutes unless
	 * the name ends in Ms.
	 */
	protected static int minRetryMinutes;
	protected static float backoffMultiplier;
	protected static int maxRetryMinutes;
	protected static int minJitterMs;
	protected static int maxJitterMs;
	protected static int minSyncIntervalMinutes;
	protected static int syncIntervalMinutes;

	public static synchronized void configure(int minRetryMinutes,
			float backoffMultiplier, int maxRetryMinutes, int minJitterMs,
			int maxJitterMs, int minSyncIntervalMinutes, int syncIntervalMinutes) {
		
		SyncIntentService.minRetryMinutes = minRetryMinutes;
		SyncIntentService.backoffMultiplier = backoffMultiplier;
		SyncIntentService.maxRetryMinutes = maxRetryMinutes;
		SyncIntentService.minJitterMs = minJitterMs;
		SyncIntentService.maxJitterMs = maxJitterMs;
		SyncIntentService.minSyncIntervalMinutes = minSyncIntervalMinutes;
		SyncIntentService.syncIntervalMinutes = syncIntervalMinutes;
		// The flag is set last, so a reader that sees it true also sees every setting written
		// above.
		configured = true;
	}

	/**
	 * The prefix is the class's toString form, which is "class " plus the full name; handleIntent
	 * compares intent actions against these two strings to flip the persisted block flag.
	 */
	public static final String BLOCK_SYNC = String
			.valueOf(SyncIntentService.class) + ".BLOCK_SYNC";
	public static final String UNBLOCK_SYNC = String
			.valueOf(SyncIntentService.class) + ".UNBLOCK_SYNC";

	protected SyncAdapterSource adapterSource = AdapterRegistry.getInstance();
	protected FilePrefs prefs = null;
	/**
	 * Static and optional; when null, runs proceed without any mutual exclusion.
	 */
	protected static SyncLockProvider syncLock = null;
	private static volatile boolean configured = false;

	public static void cancelSync(Context context) {
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.cancel(createSyncPendingIntent(context));
	}

	/**
	 * Creates the PendingIntent that starts a sync in this service.
	 * 
	 * @param context
	 *            the Context for setting up the Intent.
	 * @return the prepared PendingIntent.
	 */
	private static PendingIntent createSyncPendingIntent(Context context) {
		// Request code 0, a fixed class and a fixed action yield the same PendingIntent each time,
		// so cancelSync and a newly set alarm both address the alarm already pending.
		Intent i = new Intent();
		i.setClass(context, SyncIntentService.class);
		i.setAction(Intent.ACTION_SYNC);
		return PendingIntent.getService(context, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public SyncIntentService() {
		super("SolonGameSync");
	}

	/**
	 * Handles the intent while holding a wake lock, if the service was
	 * configured.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// An unconfigured instance returns before touching the wake lock, the prefs or any alarm.
		if (!configured) {
			return;
		}
		// The wake lock covers the whole handleIntent run and is released in finally even if that
		// run throws.
		WakeLockMonitor wakeLock = new WakeLockMonitor(this, "SolonGameSync");
		wakeLock.acquire();

		try {
			handleIntent(intent);
		} finally {
			wakeLock.release();
		}
	}

	protected void handleIntent(Intent intent) {
		if (intent == null) {
			RemoteLogger
					.getInstance()
					.log(LogLevel.ERROR, "SolonGameSync",
							"Intent is null!!! cancelling sync!", null, true);
			return;
		}

		// Block and unblock only write the flag; they neither sync nor schedule anything.
		if (BLOCK_SYNC.equals(intent.getAction())) {
			prefs.edit().putBoolean("blocked", true).apply();
			return;
		}

		if (UNBLOCK_SYNC.equals(intent.getAction())) {
			prefs.edit().putBoolean("blocked", false).apply();
			return;
		}

		if (!Intent.ACTION_SYNC.equals(intent.getAction())) {
			LogUtil.logDebug("Unknown action: %s, skipping...",
					intent.getAction());
			return;
		}

		LogUtil.logDebug("In internalHandleIntent");
		// Both timestamps default to 0 when absent, so a first run passes the interval check and
		// adapters receive 0 as the last success time.
		long lastSyncTimestamp = prefs.getLong("timestamp", 0);
		long lastSyncAttemptTimestamp = prefs.getLong("attempt.timestamp", 0);
		LogUtil.logDebug("Last successful sync timestamp: %d (%s)",
				lastSyncTimestamp, new Date(lastSyncTimestamp).toString());
		LogUtil.logDebug("Last sync attempt timestamp: %d (%s)",
				lastSyncAttemptTimestamp,
				new Date(lastSyncAttemptTimestamp).toString());

		// get out if interval since last sync attempt is smaller than
		// the minimum sync interval
		if ((System.currentTimeMillis() - lastSyncAttemptTimestamp) < 60 * 1000
				* minSyncIntervalMinutes) {
			// With minSyncIntervalMinutes 5 and a last attempt 2 minutes ago, 120000 < 300000, so
			// it returns without rewriting the attempt time, scheduling or broadcasting.
			LogUtil.logDebug("Not enough time between syncs - will not sync.");
			return;
		}

		// Checking if sync is blocked for good.
		boolean isBlocked = prefs.getBoolean("blocked", false);
		// Taken before any adapter runs and later stored as the success time, so changes made
		// during this run fall after the next run's lastSyncTimestamp.
		long syncStartTimestamp = currentTimeMillisSinceEpoch();

		if (!isBlocked) {
			notifySyncStarted();
		}

		// Getting out early if sync is blocked or we failed to acquire a lock
		boolean success = !isBlocked;
		// A blocked run never touches the lock; otherwise tryLock waits up to 10 seconds, and a
		// timeout or an interrupt leaves success false.
		if (success && syncLock != null) {
			success = false;
			try {
				success = syncLock.getLock().tryLock(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
		if (!success) {
			LogUtil.logDebug("Lock held by someone else too long, or sync is blocked - will try again later");
			success = false;
		} else {
			try {
				// Adapters run in the order the source returns them; for AdapterRegistry that is
				// the order of registration.
				for (SyncAdapter syncAdapter : (Collection<SyncAdapter>) adapterSource.getAdapters()) {
					broadcastAdapterStarted(syncAdapter.getClass().getName());
					String adapterClass = syncAdapter.getClass().getName();
					LogUtil.logDebug("***Syncing: %s", adapterClass);
					boolean adapterSuccess = false;
					try {
						adapterSuccess = syncAdapter
								.sync(lastSyncTimestamp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The AND comes after the call, so later adapters still run after a failure,
					// while one false or throwing adapter makes the whole sync fail.
					success = success && adapterSuccess;
					if (!adapterSuccess) {
						broadcastAdapterFailure(syncAdapter.getClass()
								.getName());
					} else {
						broadcastAdapterSuccess(syncAdapter.getClass()
								.getName());
					}
					LogUtil.logDebug(
							"***Done syncing: %s, adapterSucess = %b",
							adapterClass, adapterSuccess);
				}
			} catch (Exception e) {
				// Ends the loop early; success keeps whatever value it had at that point, and the
				// finally below still releases the lock.
				RemoteLogger
						.getInstance()
						.log(LogLevel.ERROR, "SolonGameSync",
								"***Got an exception while iterating through syncAdapters: "
										+ e.toString(), null, true);
			} finally {
				// This branch is reached only when tryLock succeeded or no lock exists, so the
				// unlock matches a held lock.
				if (syncLock != null) {
					syncLock.getLock().unlock();
				}
			}
		}

		// Update last sync attempt timestamp
		prefs.edit().putLong("attempt.timestamp", System.currentTimeMillis())
				.apply();

		// Resetting the failure count here makes the next failure's backoff start again at
		// minRetryMinutes.
		if (success) {
			LogUtil.logDebug(
					"Sync completed successfully, resetting failure count and updating last sync timestamp to: %d (%s)",
					syncStartTimestamp, new Date(syncStartTimestamp).toString());
			// resetting failure count and updating timestamp of last successful
			// sync
			prefs.edit().putLong("timestamp", syncStartTimestamp)
					.putInt("failure", 0).apply();
			// schedule the next regular sync
			scheduleSync(System.currentTimeMillis() + syncIntervalMinutes
					* 60 * 1000);
			notifySyncSuccess();
		} else {
			LogUtil.logDebug("Sync failed - Scheduling a retry...");
			// A blocked run also lands here: it schedules a retry and raises the failure count,
			// but sends no failure broadcast, matching the start broadcast it skipped.
			scheduleRetry();
			if (!isBlocked) {
				notifySyncFailure();
			}
		}
	}

	protected void notifySyncStarted() {
		broadcast("norrolio.common.components.sync.impl.SyncIntentService.SYNC_STARTED");
	}

	protected void broadcast(String action) {
		broadcast(action, null);
	}

	protected void broadcast(String action, String adapterClass) {
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (adapterClass != null) {
			i.putExtra("adapter.class", adapterClass);
		}
		i.setData(Uri.parse("package://" + getPackageName()));
		i.setPackage(getPackageName());
		LogUtil.logDebug("Broadcasting: %s", action);
		sendBroadcast(i);
	}

	protected void broadcastAdapterStarted(String adapterClass) {
		broadcast("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_STARTED", adapterClass);
	}

	protected void broadcastAdapterSuccess(String adapterClass) {
		broadcast("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_SUCCESS", adapterClass);
	}

	protected void broadcastAdapterFailure(String adapterClass) {
		broadcast("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_FAILURE", adapterClass);
	}

	protected void notifySyncFailure() {
		broadcast("norrolio.common.components.sync.impl.SyncIntentService.SYNC_FAILURE");
	}

	protected void notifySyncSuccess() {
		broadcast("norrolio.common.components.sync.impl.SyncIntentService.SYNC_SUCCESS");
	}

	/**
	 * Schedule to do a Retry after failure.
	 * 
	 */
	protected void scheduleRetry() {
		// Get current failure count
		int failure = prefs.getInt("failure", 0);

		// Calculate delay in minutes
		int retryTimeoutMinutes = minRetryMinutes;
		// Caps the exponent so the pow result stays within long range. With minRetryMinutes 1,
		// backoffMultiplier 2, maxRetryMinutes 60 and failure 3, the cap is 57, so powParameter is
		// 3, retryTimeout is 8 minutes and delay is min(480, 3600) = 480 seconds.
		double powParameter = Math.min(failure, (int) (Math.log(Long.MAX_VALUE
				/ (retryTimeoutMinutes * 60.0)) / Math.log(backoffMultiplier)));
		long retryTimeout = (long) (retryTimeoutMinutes * Math.pow(
				backoffMultiplier, powParameter));
		// retryTimeout is in minutes, so both sides are converted to seconds before the cap;
		// scheduleSync later multiplies by 1000 to get milliseconds.
		long delay = Math.min(retryTimeout * 60,
				maxRetryMinutes * 60); // this is seconds, so times 60

		// Log failure count and delay
		LogUtil.logDebug("Failure count: %d. Scheduling a retry in ~%d seconds.", failure, delay);

		// Update failure count for later
		prefs.edit().putInt("failure", failure + 1).apply();

		// Schedule retry
		scheduleSync(System.currentTimeMillis() + delay * 1000);
	}

	protected void scheduleSync(long timeInMillis) {
		PendingIntent pendingIntent = createSyncPendingIntent(this);

		AlarmManager alarmManager = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));
		// Adds minJitterMs plus a random value below maxJitterMs - minJitterMs; with 1000 and 5000
		// the alarm fires 1000 to 4999 ms after timeInMillis.
		long now = timeInMillis
				+ minJitterMs
				+ new Random().nextInt(maxJitterMs - minJitterMs);
		LogUtil.logDebug("Rescheduling sync at " + new Date(now).toLocaleString());
		// An RTC alarm uses wall-clock time and does not wake the device; the wake lock in
		// onHandleIntent only covers the run itself.
		alarmManager.set(AlarmManager.RTC, now, pendingIntent);
	}

	protected long currentTimeMillisSinceEpoch() {
		return (new Date()).getTime();
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// prefs is created here, so handleIntent relies on onCreate having run first.
		prefs = new FilePrefs(this, "norrolio.SyncIntentService.prefs");

		if (!configured)
		{
			// Cancelling the alarm stops an already scheduled sync from starting a service that
			// has no settings.
			cancelSync(this);
			LogUtil.logWarning("Settings were not set, cancelling sync.");
		}
			
	}
}
