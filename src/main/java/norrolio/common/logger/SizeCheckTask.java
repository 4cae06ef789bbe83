package norrolio.common.logger;

import java.io.IOException;

/**
 * Periodic task that flushes the writer and asks for a deferred dump once the file passes
 * sizeThreshold.
 */
class SizeCheckTask implements Runnable {
	
	final RemoteLogger remoteLogger;
	
	SizeCheckTask(RemoteLogger remoteLogger)
	{
		this.remoteLogger = remoteLogger;
	}
	
	@Override
	public synchronized void run()
	{
    	// Flush and check for file size
    	if (remoteLogger.writer != null && remoteLogger.activeFile != null)
    	{
    		try {
				remoteLogger.writer.flush();
			} catch (IOException e) {}
			
			long fileSize = remoteLogger.activeFile.length();
			if (fileSize > remoteLogger.sizeThreshold)
			{
				// Logs the trigger only when no alarm is pending, to avoid repeating it every 5
				// seconds.
				if (!remoteLogger.alarmScheduled)
				{
					LogUtil.logDebug("Trigger: size threshold reached! (size: %d bytes, threshold: %d bytes)", fileSize, remoteLogger.sizeThreshold);
				}
				
				// Always defer the dump, it only records the request if an alarm is already pending
				remoteLogger.dumpDeferred();
			}
    	}
	}

}
