package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import norrolio.common.logger.LoggerReset;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.net.FileLocator;
import norrolio.common.net.FilePrefs;
import platforms.Android.tools.PreferencesContentProvider119073508;

/**
 * The jobs of the platform around the game: the promotion page a notification opens, the install
 * referrer the market sends, and the report of a crash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PlatformJobsTest
{
	@After
	public void deactivateLogger() throws Exception
	{
		// The logger outlives the test, so it is reset before the next one.
		LoggerReset.deactivate();
	}

	/**
	 * Touching the promotion notification opens PromotionActivity on its page ("url.extra"); the
	 * page's command URLs turn the notifications off and on, and a market link opens the market
	 * with the referrer and closes the page, as does the close command.
	 */
	@Test
	public void thePromotionPageShowsItsPageAndObeysItsCommands() throws Exception
	{
		GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
		// The device's part: the game's own preferences provider, and its signature.
		Robolectric.setupContentProvider(PreferencesContentProvider119073508.class, Uri.parse(PreferencesContentProvider119073508.PREFERENCES_URI).getAuthority());
		// Edits the installed package record in place, so the package manager returns this
		// signature.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0102") };
		app.getNotifications().showPromotion("A new game", "Try it", "https://promo.example/page");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		// The intent saved in the notification is what touching it would start.
		Intent page = shadowOf(shown.contentIntent).getSavedIntent();

		PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class, page).setup().get();
		// The WebView is the first child of the first child of the content view.
		WebView view = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("https://promo.example/page", shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();

		// true means the page handled the command itself, so the URL is not loaded.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://www.disablenotifications.com/"));
		assertFalse(app.getNotifications().isEnabled());
		// Turning notifications off also removes the one already shown.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(client.shouldOverrideUrlLoading(view, "http://www.enablenotifications.com/"));
		assertTrue(app.getNotifications().isEnabled());
		assertFalse(activity.isFinishing());
		// An ordinary URL returns false and loads in the view, leaving the page open.
		assertFalse(client.shouldOverrideUrlLoading(view, "https://promo.example/other"));

		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=some.game"));
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// "utm_source%3D" is "utm_source=" in URL encoding: the referrer is appended to the market
		// link.
		assertTrue(market.getDataString(), market.getDataString().startsWith("market://details?id=some.game&referrer=utm_source%3D"));
		assertTrue(activity.isFinishing());

		// A fresh page, as the first one is already finishing.
		PromotionActivity again = Robolectric.buildActivity(PromotionActivity.class, page).setup().get();
		WebView view2 = (WebView) ((ViewGroup) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertTrue(shadowOf(view2).getWebViewClient().shouldOverrideUrlLoading(view2, "http://www.close.com/"));
		assertTrue(again.isFinishing());
	}

	/**
	 * The market's INSTALL_REFERRER broadcast: the receiver of the manifest stores the referrer
	 * ("installation" prefs, "market.referrer") and hands it to the analytics receiver.
	 */
	@Test
	public void theInstallReferrerIsStoredAndHandedToAnalytics() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		String referrer = "utm_source=market&utm_campaign=launch";
		// setPackage limits delivery to this app's receivers.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
		// The broadcast is delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(referrer, new FilePrefs(app, "installation").getString("market.referrer", null));
		assertTrue(com.google.android.apps.analytics.GoogleAnalyticsTracker.hits.contains("referrer:" + referrer));
	}

	/**
	 * An uncaught exception while the game runs: CrashHandler writes the first one to the remote
	 * log and calls the game's crash listener, which ends the process; a later one only ends it.
	 */
	@Test
	public void aCrashIsReportedOnceToTheRemoteLogAndEndsTheProcess() throws Exception
	{
		GameRun run = new GameRun(false);
		run.launch();
		// On a thread without a handler of its own, the exception reaches the default uncaught
		// handler.
		crash(new IllegalStateException("first failure"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Cleared, so the second kill is seen on its own.
		ShadowProcess.clearKilledProcesses();
		crash(new IllegalStateException("second failure"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		((BufferedWriter) ReflectionHelpers.getField(RemoteLogger.getInstance(), "writer")).flush();
		String log = new String(Files.readAllBytes(FileLocator.getFile(RuntimeEnvironment.getApplication(), "log.txt", false).toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("CRASH - UNCAUGHT EXCEPTION message = first failure"));
		assertFalse(log.contains("second failure"));
		run.quit();
	}

	/**
	 * The wait for a service connection: a countdown that ends unconnected runs the timeout
	 * callback, a connection seen on a tick runs the success callback.
	 */
	@Test
	public void theServiceWaitTimesOutUnconnectedAndSucceedsConnected()
	{
		GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
		List<String> outcomes = new ArrayList<>();
		for (boolean connected : new boolean[] { false, true })
		{
			// A 1000 ms countdown ticking every 100 ms. Idling 2 s runs it to its end, one outcome
			// for each pass.
			new DialogCountDownTimer(app, 1000, 100, new AtomicBoolean(), new AtomicBoolean(), () -> connected,
					() -> outcomes.add("success"), () -> outcomes.add("timeout")).start();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		assertEquals(Arrays.asList("timeout", "success"), outcomes);
	}

	private static void crash(RuntimeException e) throws InterruptedException
	{
		Thread thread = new Thread(() -> {
			// Thrown out of run(), so the thread dies with it uncaught.
			throw e;
		});
		thread.start();
		// The uncaught handler runs on the dying thread, so join returns only after it.
		thread.join();
	}
}
