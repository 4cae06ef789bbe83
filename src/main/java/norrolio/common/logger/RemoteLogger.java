/*
 * Buffers app log entries as one JSON object per line in log.txt and ships them to a server
 * through a LogUploader. Calls to log made before activate are queued and replayed on the first
 * log call afterwards. SizeCheckTask flushes the file every 5 seconds and asks for a deferred dump
 * once it passes the size threshold, while alarms broadcast actions that OnLogAlarmReceiver turns
 * into dumpNow calls. dumpNow renames log.txt to shippableLog.txt and starts LoggingService, whose
 * worker calls upload; a failed upload multiplies the deferred delay by 10 up to 24 hours, and a
 * successful one resets it.
 */
package norrolio.common.logger;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import norrolio.common.net.FileLocator;
import norrolio.common.net.FilePrefs;
import norrolio.gameconsole.services.ImsiResolver;
import norrolio.gameconsole.services.ServiceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLogger
{
	/**
	 * Both action strings must match the ones OnLogAlarmReceiver compares against, or alarms fire
	 * without a dump.
	 */
	final static String repeatingDump = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_REPEATING";
	final static String deferredDump = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED";
			
	private final static String preferenceName = "norrolio.common.logger.RemoteLogger.SHARED_PREFS";
	private final static String deferredDelayKey="deferredDumpDelayMs";
	private final static int defaultDeferredIntervalMs = 10*1000;
	/**
	 * 86,400,000 ms; multiplying it by 10 in penalizeDeferredDump stays below the int limit, so
	 * the capped value never overflows.
	 */
	private final static int MAX_DUMP_DELAY_MS = 86400*1000; // 24 hours in MS
	private final static int MAX_PENDING_LOGS = 30;
	private int deferredDelayMs = defaultDeferredIntervalMs;
	
	/**
	 * Requires activate to have run, since prefs is only set there. Starting from 10 s, successive
	 * penalties give 100 s, 1,000 s, 10,000 s and then the 86,400 s cap, because 100,000 s exceeds
	 * it.
	 */
	public synchronized void penalizeDeferredDump(String penaltyReason)
	{
		deferredDelayMs *= 10;
		
		if (deferredDelayMs >= MAX_DUMP_DELAY_MS)
		{
			deferredDelayMs = MAX_DUMP_DELAY_MS;
		}
		
		// Remember the deferred dump time across app restarts.
		prefs.edit().putInt(deferredDelayKey, deferredDelayMs).commit();
		
		LogUtil.logDebug("Future deferredDump() call is penalized. Alarm interval will be: %d seconds. (penalty reason: %s)", deferredDelayMs/1000, penaltyReason);
	}
	
	/**
	 * Gates both the logcat echo in log and, in upload, keeping shipped files as timestamped
	 * copies instead of deleting them.
	 */
	private static boolean debugEnabled = false;
	/**
	 * Fallback tag for the logcat echo when a call passes a null or empty tag; activate appends
	 * "_" and the package name.
	 */
	public String tag = "AppRemoteLogger";
	
	private final static RemoteLogger instance = new RemoteLogger();
	
	/**
	 * Volatile because upload reads and writes it while holding lock rather than this object's
	 * monitor. It is never set back to INACTIVE here, so activate succeeds at most once.
	 */
	private volatile DumpState state = DumpState.INACTIVE;
	/**
	 * Records a dump request that could not act right away; upload consumes it by calling
	 * dumpDeferred once it is done.
	 */
	private boolean dumpPending = false;
	
	/**
	 * Used only if the user invoked the log API before calling activate()
	 */
	private LinkedList pendingLogs = new LinkedList();
	
	public static int toPriority(LogLevel level)
	{
		int priority = Log.DEBUG;
		
		switch(level)
		{
		case ASSERT:
			priority = Log.ASSERT;
			break;
		case ERROR:
			priority = Log.ERROR;
			break;
		case DEBUG:
			priority = Log.DEBUG;
			break;
		case INFO:
			priority = Log.INFO;
			break;
		case VERBOSE:
			priority = Log.VERBOSE;
			break;
		case WARN:
			priority = Log.WARN;
			break;
		}
		
		return priority;
	}
 
	private final Runnable flushTask = new SizeCheckTask(this);
	
	private Application application;
	private LogUploader uploader;
	int sizeThreshold;
	private int fileSizeLimit;
	private int repeatIntervalMs;	
	private int logEntryLimit;
	private ScheduledExecutorService executor = null;
	private FilePrefs prefs;
	
	/**
	 * activeFile, writer and alarmScheduled are package-private so SizeCheckTask can read them
	 * from the executor thread, outside this object's monitor.
	 */
	File activeFile;
	private File shippableFile;
	BufferedWriter writer;
	boolean alarmScheduled=false;
	
	private String campaignId = null;
	/**
	 * upload holds this lock for the whole network transfer instead of the object monitor, so log,
	 * dumpNow and the other synchronized methods are not blocked while a file is being sent.
	 */
	private final Object lock = new Object();
	private String imsi = null;
	
	private String appVersion;
	private String packageName;
	private String deviceModel;
	private String osVersion;
	
	
	
	/**
	 * Extras are put after the fixed keys, so an extra named like "MS" or "TS" replaces that
	 * field. A JSONException is only logged, and whatever was put so far is still returned.
	 */
	private String buildLogJson(LogLevel level, String message, Map extras)
	{
		JSONObject json = new JSONObject();
		
		try
		{
			json.put("MS", message);
			json.put("LL", level.toString());
			json.put("TS", System.currentTimeMillis());
			json.put("IM", imsi);
			json.put("CI", campaignId);
			json.put("PM", deviceModel);			
			json.put("AV", appVersion);
			json.put("PK", ServiceHelper.lastSegment(packageName));
			json.put("OV", osVersion);
			
			// Append extras, skipping null values
			if (extras != null)
			{
				for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>)extras.entrySet())
				{
					final Object value = entry.getValue();
					
					if (value != null)
					{
						json.put(entry.getKey(), value);
					}
				}
			}
			
		} catch (JSONException e)
		{
			LogUtil.logException(e, "buildLogMessageJson() Json exception!");
		}

		// JSONObject escapes forward slashes; undoing it turns a message "a/b", serialized as
		// "a\/b", back into "a/b" in the file.
		return json.toString().replace("\\/", "/");
	}
	
	public static RemoteLogger getInstance()
	{
		return instance;
	}
	
	private RemoteLogger()
	{
	}

	/**
	 * Closes the current writer and reopens log.txt for appending; on failure writer stays null
	 * and log drops writes.
	 */
	private File rotateLogFile()
	{
		// Always reopens the same name log.txt: after dumpNow renames the old file away this
		// yields an empty file; otherwise it appends to what is there.
		File newFile = FileLocator.getFile(application, "log.txt", false);
		
		if (writer != null)
		{
			try {
				writer.close();
			} catch (IOException e) {
			}
			writer = null;
		}

		if (newFile != null)
		{
			try 
			{	
				if (!newFile.exists()) 
				{
					LogUtil.logDebug("Creating new log file %s", "log.txt");
					newFile.createNewFile();
				}
				
				// True = append
				writer = new BufferedWriter(new FileWriter(newFile, true), 2048);
			}
			catch (IOException e)
			{
				LogUtil.logError("Failure to create log file! %s", e.getMessage());
			}
		}
		return newFile;
	}
	
	private PendingIntent repeatingAlarmIntent()
	{	
		Intent startIntent = new Intent(repeatingDump);
		startIntent.setPackage(application.getPackageName());
		// setPackage keeps the broadcast inside this app; FLAG_UPDATE_CURRENT reuses a matching
		// PendingIntent, so rescheduling replaces the earlier repeating alarm.
		return PendingIntent.getBroadcast(application, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private PendingIntent deferredAlarmIntent()
	{
		Intent startIntent = new Intent(deferredDump);	
		startIntent.setPackage(application.getPackageName());
		// FLAG_CANCEL_CURRENT discards any earlier deferred PendingIntent before a new one is
		// made, and FLAG_ONE_SHOT lets it be sent only once.
		return PendingIntent.getBroadcast(application, 0, startIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	// PUBLIC API
	public synchronized void activate(Application application, String campaignId, int dumpSizeThreshold, int dumpTimeThreshold, int fileSizeLimit, 
			int logEntryLimit, LogUploader uploader)
	{
		// State checks come first, so a second activate throws before touching any field.
		if (state != DumpState.INACTIVE)
		{
			throw new IllegalStateException("State must be " + DumpState.INACTIVE.toString() + " when calling activate()");
		}
		if (application == null)
		{
			throw new IllegalArgumentException("context must not be null!");
		}
		if (campaignId == null)
		{
			throw new IllegalArgumentException("campaignId must not be null!");
		}
		if (uploader == null)
		{
			throw new IllegalArgumentException("uploader must not be null!");
		}
		
		this.application = application;
		this.campaignId = campaignId;
		this.sizeThreshold = dumpSizeThreshold;
		this.repeatIntervalMs = dumpTimeThreshold;
		this.fileSizeLimit = fileSizeLimit;
		this.logEntryLimit = logEntryLimit;
		this.uploader = uploader;
		// Set while still holding the monitor, so log calls from other threads wait until setup
		// finishes and then see ACTIVE together with a writer.
		this.state = DumpState.ACTIVE;
		
		// Appends the package name each activation, giving the default tag for log.
		this.tag += "_" + this.application.getPackageName();
		
		if (dumpTimeThreshold != -1)
		{	
			scheduleRepeatingDump();
		}
		
		// Schedule component inspector (check for file size).
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleAtFixedRate(flushTask, 5, 5, TimeUnit.SECONDS);

		//Get IMSI
		imsi = ImsiResolver.getInstance().resolveImsi(application);
		if (imsi == null)
		{
			LogUtil.logError("IMSI is null!");
			imsi = "";
		}
		
		// prefs must exist before penalizeDeferredDump or resetDeferredDelay run, as both write
		// through it.
		prefs = new FilePrefs(this.application, preferenceName);
		// Restore the deferred dump delay stored by earlier runs.
		deferredDelayMs = prefs.getInt(deferredDelayKey, defaultDeferredIntervalMs);
		
		LogUtil.logDebug("Log is active! campaignId = %s, dumpSizeThreshold: (%d bytes) dumpTimeThrsehold (%d seconds) " +
							"fileSizeLimit (%d bytes) logEntryLimit (%d bytes)",
							campaignId, dumpSizeThreshold , dumpTimeThreshold/1000, fileSizeLimit, logEntryLimit);
		
		activeFile = rotateLogFile();
		shippableFile = FileLocator.getFile(this.application, "shippableLog.txt", false);
		
		PackageManager pm = this.application.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(this.application.getPackageName(), 0);
				if (pi != null)
				{
					this.appVersion = pi.versionName;
					this.packageName = pi.packageName;
				}
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.logError("Error getting package info!", e.getMessage());
			}

		this.deviceModel = Build.MODEL;
		this.osVersion = Build.VERSION.RELEASE;
	}

	public void scheduleRepeatingDump()
	{	
		LogUtil.logDebug("Scheduling repeating dump...");
		
		PendingIntent pendingStartIntent = repeatingAlarmIntent();
		
		AlarmManager alarmManager = (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);
		// First fires 60 seconds after scheduling, then every repeatIntervalMs; the
		// elapsed-realtime wakeup type keeps counting during sleep and wakes the device.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60*1000,
				repeatIntervalMs, pendingStartIntent);
	}
	
	/**
	 * Schedules a one-time log dump through an alarm that fires after the current deferred delay.
	 */
	public synchronized void dumpDeferred()
	{
		// Not active yet, or an alarm is already pending: only remember the request.
		if (state != DumpState.ACTIVE || alarmScheduled)
		{
			// While DUMPING, upload sees this flag afterwards and schedules the alarm itself.
			dumpPending = true;
			return;
		}

		LogUtil.logDebug("dumpDeferred() starting alarm for future dump in %d seconds", deferredDelayMs/1000);
		
		PendingIntent pendingStartIntent = deferredAlarmIntent();
		
		AlarmManager alarmManager = (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + deferredDelayMs, pendingStartIntent);
		
		// Block further alarms until clearAlarmScheduled() is called.
		alarmScheduled=true;	
	}
	
	/**
	 * Starts the logging service if there is a log to ship and the network is available.
	 */
	public synchronized boolean dumpNow()
	{
		// Returns true only when LoggingService was started; OnLogAlarmReceiver penalizes the
		// deferred delay on false.
		boolean isServiceStarted = false;
		if (this.state != DumpState.ACTIVE)
		{
			LogUtil.logDebug("dumpNow(): scheduling dump for later (state == %s)", this.state.toString());
			this.dumpPending = true;
			return isServiceStarted;
		}
		
		LogUtil.logDebug("dumpNow() invoked");
		
		if (writer != null)
		{
			try
			{
				// Flushed before the rename below so buffered entries end up in the file that gets
				// shipped, and so length() counts them.
				writer.flush();
			} catch (IOException e)
			{
				LogUtil.logError("dumpNow() Failed to flush log file during");
			}
		}
		
		final boolean activeFileHasData = activeFile != null && activeFile.length() > 0;
		boolean shippableFileExists = shippableFile != null && shippableFile.length() > 0;
		
		if (!activeFileHasData && !shippableFileExists)
		{
			LogUtil.logDebug("dumpNow() active log file is empty and no pending shippable file found, doing nothing.");
		}
		else
		{
			// A pending shippableLog.txt is never overwritten: new entries stay in log.txt until
			// that file has been uploaded and removed.
			if (activeFileHasData && !shippableFileExists)
			{	
				if (activeFile.renameTo(shippableFile))
				{
					// Reopens log.txt as a new empty file, closing the writer that still pointed
					// at the renamed file.
					activeFile = rotateLogFile();
					LogUtil.logDebug("dumpNow() no shippable file pending, renaming active log file from %s to %s.", activeFile.getAbsoluteFile(), shippableFile.getAbsoluteFile());
					//Pass the shippable file status to the upload below.
					shippableFileExists = true;
				}
				else
				{
					LogUtil.logError("Failed renaming %s to %s!!!", activeFile.getName(), shippableFile.getName());
				}	
			}

			if (shippableFileExists)
			{
				LogUtil.logDebug("dumpNow() Found a pending shippable file!");
				
				// Only upload if network connectivity is available. Upload from within the IntentService below.
				if (shippableFileExists && ServiceHelper.isNetworkAvailable(application))
				{
					Intent startIntent = new Intent(application, LoggingService.class);
					startIntent.putExtra("shippable.log.filename", "log.txt");
	
					LogUtil.logDebug("dumpNow(): connected, starting LoggingService.");
					ComponentName cn = application.startService(startIntent);
					// startService returns null when the service cannot be found, so the result
					// reflects whether the upload was handed off.
					isServiceStarted = (cn != null);
				}
				else
				{
					LogUtil.logDebug("dumpNow() Not connected to the internet, deferring dump...");
					dumpDeferred();
				}
			}
		}
		
		return isServiceStarted;	
	}
	
	/**
	 * Restores the 10-second delay and persists it, so the next deferred alarm after a good upload
	 * fires quickly.
	 */
	public synchronized void resetDeferredDelay()
	{
		deferredDelayMs = defaultDeferredIntervalMs;
		// Remember the deferred dump time across app restarts.
		prefs.edit().putInt(deferredDelayKey, deferredDelayMs).commit();
		
		LogUtil.logDebug("Deferred dump delay reset to %d seconds", deferredDelayMs/1000);
	}
	
	public synchronized void clearAlarmScheduled()
	{
		alarmScheduled = false;
	}
	
	/**
	 * Runs on LoggingService's worker thread and blocks for the whole transfer. It uploads
	 * shippableLog.txt only; log.txt is left to the writer.
	 */
	public void upload()
	{
		synchronized(lock)
		{
			if (state == DumpState.DUMPING)
			{
				LogUtil.logError("Cannot upload, busy for now...");
				return;
			}
			
			// From here until the finally block state is DUMPING, so dumpNow and dumpDeferred only
			// set dumpPending and no second service start or alarm is made mid-transfer.
			try
			{
				// Lock the state
				state = DumpState.DUMPING;
	
				LogUtil.logDebug("upload() Uploading file...");
				
				boolean uploadSucceeded = uploader.upload(shippableFile);			
				if (uploadSucceeded)
				{
					LogUtil.logDebug("upload() Shippable Log Upload done!");
					
					if (debugEnabled)
					{
						String bkFileName = System.currentTimeMillis() + "_shippableLog.txt";
						
						if (shippableFile.renameTo(FileLocator.getFile(application, bkFileName, false)))
						{
							LogUtil.logDebug("upload() debug mode, renaming %s to %s", "shippableLog.txt", bkFileName);
						}
						else
						{
							LogUtil.logError("upload() debug mode, RENAME FAILED %s to %s", "shippableLog.txt", bkFileName);
						}
					}
					else
					{
						// Removing the file lets the next dumpNow rename log.txt into its place.
						shippableFile.delete();
					}
	
					// Reset the backoff delay after a successful upload.
					resetDeferredDelay();
				}	
				else
				{
					LogUtil.logError("upload() Shippable Log Upload FAILED!");
					
					// The shippable file stays on disk, so the next dumpNow uploads it again
					// before taking any new entries.
					dumpPending = true;
				}
	
				// Cleared first, and the state is ACTIVE again, so the dumpDeferred below can
				// schedule a new alarm; under this object's lock, as dumpNow and dumpDeferred set
				// dumpPending under it.
				synchronized(this)
				{
					clearAlarmScheduled();
					state = DumpState.ACTIVE;
					if (dumpPending)
					{
						dumpPending = false;
						dumpDeferred();
					}
				}
				
				if (!uploadSucceeded)
				{
					// Applied after dumpDeferred above, so the alarm just set still uses the old
					// delay: at 10 s, that retry fires in 10 s and the one after waits 100 s.
					penalizeDeferredDump("due to upload failure");
				}
			}
			finally
			{
				// Make sure that the state always restores to ACTIVE.
				state = DumpState.ACTIVE;
			}
		}
	}
	
	// PUBLIC API
	public synchronized void log(LogLevel level, String tag, String msg, 
			Map extras, boolean enableDebug)
	{
		// Before activate, up to 30 calls are queued with copied extras; the oldest is dropped
		// when full.
		if (this.state == DumpState.INACTIVE)
		{
			LogUtil.logDebug("Log's activate() was not called yet, storing message for later...");
			
			HashMap copyOfExtras = null;
			if (extras != null)
			{
				copyOfExtras = new HashMap(extras); // Copy the extras for the later call.
			}
			
			// don't store infinite number of entries in "pending logs" queue, only MAX_PENDING_LOGS. drop oldest first.
			if (pendingLogs.size() == MAX_PENDING_LOGS)
			{
				// addFirst puts the newest entry at the head, so the tail is the oldest: the 31st
				// early call drops the first one made.
				pendingLogs.removeLast();
				LogUtil.logWarning("Warning log before activation exceeds max size, discarding oldest item.");
			}
			
			pendingLogs.addFirst(new PendingLogEntry(this, level, tag, msg, copyOfExtras, enableDebug));
			return;
		}
		
		// Replays the queued entries, oldest first, before the current message.
		if (pendingLogs.size() > 0)
		{
			LogUtil.logDebug("Restoring log() invocations done prior to calling activate() (left to restore: %d)", pendingLogs.size());
			// The queue is swapped out before replay because each replayed entry calls log again;
			// those nested calls then find an empty list and do not replay recursively.
			final LinkedList queued = pendingLogs;
			pendingLogs = new LinkedList();
			while (queued.size() > 0)
			{
				final Runnable r = (Runnable)queued.removeLast();
				if (r != null)
				{
					r.run();
				}
			}
		}
		
		// Checked after the replay, so even a call with a null message flushes the early queue.
		if (msg == null)
		{
			LogUtil.logDebug("log() Message is null, ignoring.");
			return;
		}
		
		// Compares the on-disk length, which lags by whatever is still in the 2,048-character
		// buffer; once past the limit every entry is dropped until a dump rotates the file.
		if (activeFile != null && (activeFile.length() > this.fileSizeLimit))
		{
			LogUtil.logError("log() Can't write anymore, file size (%d bytes) has surpassed the limit (%s bytes)", activeFile.length(), this.fileSizeLimit);
			return;
		}
		
		if (tag == null || tag.length() == 0)
		{
			// The tag only affects the logcat echo below; buildLogJson does not receive it, so it
			// never reaches the file.
			tag = this.tag;
		}
		
		if (enableDebug == true && debugEnabled)
		{
			Log.println(RemoteLogger.toPriority(level), tag, msg);
		}
		
		// Chop overly long messages, but still write them.
		if (writer != null)
		{
			if (msg.length() > logEntryLimit)
			{
				LogUtil.logError("Message is too large (%d bytes), chopping to %d bytes", msg.length(), this.logEntryLimit);
				// Example: with a limit of 100, a 250-character message is written as its first
				// 100 characters plus " (chopped)", 110 in all.
				msg = msg.substring(0, this.logEntryLimit) + " (chopped)";
			}
			
			String jsonString = buildLogJson(level, msg, extras);
			
			try
			{
				writer.write(jsonString);
				writer.write("\r\n");
			}
			catch (IOException e)
			{
				LogUtil.logError("log() Failed to write \"%s\"", jsonString);
			}
		}
		else
		{
			LogUtil.logError("log() - mWriter is null!");
		}
	}
}
