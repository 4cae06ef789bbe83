package norrolio.common.logger;

import android.content.Intent;

import norrolio.common.WakeLockMonitor;
import android.app.IntentService;

/**
 * Runs each upload on the IntentService worker thread and holds a wake lock from onStart until the
 * upload finishes.
 */
public class LoggingService extends IntentService
{

	private WakeLockMonitor wakeLock = null;
	
	public LoggingService()
	{
		super("LoggingServiceWorkerThread");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			LogUtil.logDebug("LoggingService - Starting.");
			RemoteLogger.getInstance().upload();
		}
		finally
		{
			// Released in finally so a failed upload never leaves the device held awake.
			wakeLock.release();
		}		
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// One reference-counted lock for the service: each start acquires it and each handled
		// intent releases it, so it is held until the last queued upload is done.
		if (wakeLock == null)
		{
			wakeLock = new WakeLockMonitor(this,
					"norrolio.common.logger.LoggingService.WakeLock");

			wakeLock.setReferenceCounted(true);
		}
		wakeLock.acquire();
		super.onStart(intent, startId);
	}
}
