/*
 * Saves the broadcast's referrer extra into the "installation" preferences, then forwards the
 * intent to the analytics receiver.
 */
package platforms.Android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.AnalyticsReceiver;

import norrolio.common.net.FilePrefs;

public class MarketReferrerReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{		
		String referrer = intent.getStringExtra("referrer");
		if(referrer != null)
		{
			FilePrefs prefs = new FilePrefs(context, "installation");
			prefs.edit().putString("market.referrer", referrer).commit();	
		}
		
		try
		{
			// Runs after the save, so exceptions here, which are ignored, cannot lose the
			// referrer.
			new AnalyticsReceiver().onReceive(context, intent);
		}
		catch(Exception e){}
	}
}
