package platforms.Android;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import norrolio.common.logger.LogLevel;
import norrolio.common.logger.RemoteLogger;

/**
 * Reports only the first uncaught exception per handler instance. Later ones skip reporting but
 * still notify the crash listener.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private boolean crashed;


	private void reportCrash(Throwable e) {
		Log.e("SolonGame", "CRASH - UNHANDLED EXCEPTION", e);

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String stackTrace = sw.toString();
		pw.close();
		String message = String.format("CRASH - UNCAUGHT EXCEPTION message = %s, stacktrace = %s", e.getMessage(), stackTrace);
		RemoteLogger.getInstance().log(LogLevel.ERROR, null, message, null, false);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		try {
			if (!crashed) {
				// The flag is set before reporting, so an exception thrown during reporting cannot
				// cause a second report.
				crashed = true;
				reportCrash(e);
			}
		} catch (Throwable reportError) {
			// reporting failures are ignored
		} finally {
			// This is in finally, so onCrash runs even when reporting throws.
			if (SolonGame.crashListener != null) {
				SolonGame.crashListener.onCrash();
			}
		}
	}
}
