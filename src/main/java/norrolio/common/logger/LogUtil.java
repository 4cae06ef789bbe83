/*
 * Static helpers that write to Android logcat under one shared tag, each dropping its message
 * unless the enabled flag is set. Every message is prefixed with a file name and line number,
 * taken from the current thread's stack in callerLocation.
 */
package norrolio.common.logger;

import android.util.Log;

public class LogUtil {
	private static String tag;
	
	private static boolean enabled;
	
	private static String formatMessage(String msg, Object... args)
	{
		return String.format("%s :: %s", LogUtil.callerLocation(), String.format(msg, args));
	}
	
	public static void logDebug(String msg, Object... args)
	{	
		if (enabled)
		{
			Log.d(tag, formatMessage(msg, args));
		}
	}
	
	public static void logWarning(String msg, Object... args)
	{
		if (enabled)
		{
			Log.w(tag, formatMessage(msg, args));
		}
	}
	
	public static void logInfo(String msg, Object... args)
	{
		if (enabled)
		{
			Log.i(tag, formatMessage(msg, args));
		}
	}
	
	public static void logError(String msg, Object... args)
	{
		if (enabled)
		{
			Log.e(tag, formatMessage(msg, args));
		}
	}
	
	// This is a very costly log, when tracking down a nasty bug, you might be okay with that.
	public static void logWithStackTrace(String msg, Object... args)
	{
		if (enabled)
		{
			try
			{
				// throw a new exception for printing the stack trace.
				throw new Exception("Fake Exception For Stack Trace Purposes");
			}
			catch(Exception ex)
			{
				Log.e(tag, formatMessage(msg, args), ex);
			}
		}
	}
	
	public static void logException(Throwable e, String msg, Object... args)
	{
		if (enabled)
		{
			Log.e(tag, formatMessage(msg, args), e);
		}
	}
	
	public static boolean isEnabled()
	{
		return enabled;
	}
	
	private static String callerLocation()
	{
		final StackTraceElement[] stackTrace = Thread.getAllStackTraces().get(Thread.currentThread());
		// The frame is picked at a fixed index, so it reflects the caller only when reached
		// through the same chain of calls as the log methods; a shorter stack would throw
		// ArrayIndexOutOfBoundsException.
		return String.format("%s:%d", stackTrace[6].getFileName(), stackTrace[6].getLineNumber());
	}
}
