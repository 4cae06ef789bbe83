/*
 * Restarts the notifications manager on any broadcast it receives, if notifications are enabled.
 */
package platforms.Android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import platforms.Android.notifications.NotificationsManager;

public class PackageStateChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Assumes the application context is a GameApplication whose onCreate has created the
		// manager.
		GameApplication app = (GameApplication)context.getApplicationContext();
		NotificationsManager nm = app.getNotifications();
		if (nm.isEnabled())
		{
			nm.start();
		}
	}
}
