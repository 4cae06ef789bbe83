package norrolio.common.logger;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Robolectric keeps static state between tests of one sandbox, and RemoteLogger.activate may run
 * only once per process: tests that activate it (directly or through GameApplication.onCreate)
 * call deactivate() afterwards.
 */
public final class LoggerReset
{
	public static void deactivate() throws Exception
	{
		RemoteLogger logger = RemoteLogger.getInstance();
		// These private fields are reached by reflection, so renaming one in RemoteLogger fails
		// only at run time.
		ScheduledExecutorService executor = (ScheduledExecutorService) field("executor").get(logger);
		if (executor != null)
		{
			// shutdownNow drops queued work so it cannot run into the next test.
			executor.shutdownNow();
		}
		if (logger.writer != null)
		{
			logger.writer.close();
			logger.writer = null;
		}
		field("executor").set(logger, null);
		// Back to INACTIVE, so the next test may activate again.
		field("state").set(logger, DumpState.INACTIVE);
		field("pendingLogs").set(logger, new LinkedList());
		field("dumpPending").set(logger, false);
		logger.alarmScheduled = false;
		logger.tag = "AppRemoteLogger";
	}

	private static Field field(String name) throws NoSuchFieldException
	{
		Field f = RemoteLogger.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
