package platforms.Android.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import norrolio.common.services.sync.SyncRequester;
import platforms.Android.PromotionActivity;
import platforms.Android.tools.CrossAppPrefs;

/**
 * Promotion notifications. Whether they are on is kept in the preferences shared by the family's
 * games, so turning them off in one game turns them off in all. A notification opens
 * PromotionActivity on its page.
 */
public class NotificationsManager {
	/**
	 * Stored as an int, 1 for on and 0 for off. A missing value counts as on.
	 */
	private static final String ENABLED_KEY = "notifications.enabled";
	private static final String CHANNEL_ID = "promotions";
	/**
	 * One id for all promotions, so a new promotion replaces the one already shown.
	 */
	private static final int NOTIFICATION_ID = 1;

	private final Context context;
	private final CrossAppPrefs prefs;
	private final SyncRequester syncRequester;

	public NotificationsManager(Context context, CrossAppPrefs prefs, SyncRequester syncRequester) {
		this.context = context;
		this.prefs = prefs;
		this.syncRequester = syncRequester;
	}

	public boolean isEnabled() {
		return prefs.getInt(ENABLED_KEY, 1) != 0;
	}

	/**
	 * Turning them off also removes a notification already shown.
	 */
	public void setEnabled(boolean enabled) {
		prefs.setInt(ENABLED_KEY, enabled ? 1 : 0);
		if (!enabled) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancel(NOTIFICATION_ID);
			}
		}
	}

	/**
	 * Asks for a sync, which brings the promotions.
	 */
	public void start() {
		syncRequester.requestSync();
	}

	/**
	 * Shows a promotion; touching it opens the page at url in PromotionActivity.
	 */
	public void showPromotion(String title, String text, String url) {
		if (!isEnabled()) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		Intent intent = new Intent(context, PromotionActivity.class);
		intent.putExtra("url.extra", url);
		// Starting an activity from a context that is not an Activity needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 is always the same, so UPDATE_CURRENT puts the newest url into the
		// existing PendingIntent. Android 12 and later require an explicit mutability flag.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Channels exist from API 26 on. Creating one with an id that already exists keeps the
			// existing channel.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Promotions", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Uses the system star icon when the application has no icon.
		builder.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.star_on)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pending)
				.setAutoCancel(true);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
