package norrolio.common.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives both dump alarms; only the deferred one is penalized and unblocks further deferred
 * alarms.
 */
public class OnLogAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		final String action = intent.getAction();
		
		if (action.equals("com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_REPEATING") || 
			action.equals("com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED"))
		{
			final RemoteLogger remoteLogger = RemoteLogger.getInstance();
			
			LogUtil.logDebug("OnLogAlarmReceiver - Log alarm triggered - shipping logs, source: %s", 
								 action.equals(RemoteLogger.repeatingDump) ? "Repeating Dump" : "Deferred Dump");
			// A failed deferred dump multiplies the next deferred delay before the flag is
			// cleared.
			if (!remoteLogger.dumpNow() && action.equals("com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED"))
			{
				/* We got here because of deferredDump() alarm, however dumpNow() has failed,
				 * e.g. no connectivity. we'll penalize this dump.
				 */
				remoteLogger.penalizeDeferredDump("OnLogAlarmReceiver (invoked by deferredDump() alarm) - dumpNow()  failed.");
			}
			// Cleared even when dumpNow succeeded; otherwise dumpDeferred would only ever record
			// pending requests.
			if (action.equals("com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED"))
			{
				// We got here because of deferredDump() alarm, clear the flag to allow scheduling a new dump alarm.
				remoteLogger.clearAlarmScheduled();
			}
		}
	}
}
