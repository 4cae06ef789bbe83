/*
 * Broadcast receiver whose onReceive ignores every intent it gets.
 */
package platforms.Android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityChangedReceiver extends BroadcastReceiver {
    public ConnectivityChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
