package platforms.Android;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

import norrolio.gameconsole.services.ServiceHelper;

/**
 * Treats special URLs in the promotion page as commands instead of navigation.
 */
class PromotionWebViewClient extends WebViewClient {
	final PromotionActivity activity;

	PromotionWebViewClient(PromotionActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// These are substring checks on the lowercased URL, so any URL containing the marker
		// matches.
		if (url != null && url.toLowerCase().contains("www.close.com")) {
			activity.finish();
			return true;
		}
		if (url != null && url.toLowerCase().startsWith("market://")) {
			// Assumes the market URL already has a query string, because it appends with '&'.
			String urlWithReferral = url + "&referrer=" + URLEncoder.encode("utm_source=" + ServiceHelper.lastSegment(view.getContext().getPackageName()) + "_notification_prom" + "&utm_campaign=notification&utm_medium=notification");
			// Go to market
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithReferral));
			view.getContext().startActivity(i);
			activity.finish();
			return true;
		}
		if (url != null && url.toLowerCase().contains("www.disablenotifications.com")) {
			// These toggles keep the page open. Only close and market navigation finish the
			// activity.
			activity.application.getNotifications().setEnabled(false);
			return true;
		}
		if (url != null && url.toLowerCase().contains("www.enablenotifications.com")) {
			activity.application.getNotifications().setEnabled(true);
			return true;
		}
		// Any other URL loads in the WebView.
		return false;
	}
}
