package app;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.cache.GameData;
import platforms.Android.GameRun;
import platforms.render.PlatformSettings;

/**
 * The cross-promotion banners of the splash screen (370x128) and of the loading screen (800x340),
 * with one promotion in PlatformSettings (standing in for the promotion catalog) and the remote
 * interstitial probability below every draw, so the loading screen shows the promotion and not an
 * interstitial. Each banner is shown and, tapped, asks the social service to open the promoted
 * link with the referrer naming this game, the screen and the campaign.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PromotionTest
{
	private static final String LINK = "market://details?id=example.other.game";
	/**
	 * The utm_ fields are percent-encoded (%3D for '=', %26 for '&') inside the one referrer
	 * value. The screen and campaign are appended per banner.
	 */
	private static final String REFERRER = LINK + "&referrer=utm_source%3Dexample.Generic_Android.Katoombaa_Kitchen_Chaos%26utm_medium%3DGameCrossPromotion%26utm_content%3D";

	@Test
	public void splashAndLoadingScreenPromotionsOpenTheirLinks() throws Exception
	{
		// Each image's size matches the size its slot is registered with below.
		banner("loading.png", 800, 340);
		banner("splash.png", 370, 128);
		PlatformSettings.addSlot(LINK, "Spring", 800, 340, "loading.png");
		PlatformSettings.addSlot(LINK, "Spring", 370, 128, "splash.png");
		// Applies to slot 0, the probability the loading screen checks before choosing an
		// interstitial.
		GameData.interstitialProbability[0] = -1;
		GameRun run = new GameRun(false);
		run.launch();
		assertTrue(run.waitForScreen(1, 10000));
		// A tap on the splash banner, while the splash (screen 1) is still up.
		run.tap(400, 394);
		assertTrue(run.waitForScreen(2, 30000));
		run.run(500);
		assertTrue(run.opened.toString(), run.opened.contains(REFERRER + "SplashScreen%26utm_campaign%3DSpring"));
		assertTrue(run.events.toString(), run.events.contains("/custom/SplashScreenPromotion/Selected/Spring"));

		// Store: through the loading screen, which shows the banner while it loads.
		run.press(300, 300);
		// The banner can be tapped only while it is displayed, so the press waits for that event.
		assertTrue(run.waitFor(() -> run.events.contains("/custom/LoadingScreenPromotion/Displayed/Spring"), 5000));
		run.press(400, 150);
		assertTrue(run.waitForScreen(3, 20000));
		run.run(500);
		assertTrue(run.opened.toString(), run.opened.contains(REFERRER + "LoadingScreen%26utm_campaign%3DSpring"));
		assertTrue(run.events.toString(), run.events.contains("/custom/LoadingScreenPromotion/Selected/Spring"));
		run.quit();
	}

	/** A banner image as the promotion catalog saves it in the application's files. */
	private static void banner(String name, int width, int height) throws Exception
	{
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0))
		{
			// A blank image is enough: only the file's presence and size matter here.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
