package app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import platforms.Android.GameRun;

/**
 * On a screen smaller than the game's 800x480 the game waits, paused, with its notice that it
 * does not fit; once the screen is large enough it goes on to its main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class ScreenFitTest
{
	@Test
	public void theGameWaitsUntilItFitsTheScreen() throws Exception
	{
		GameRun run = new GameRun(false);
		run.launch();
		// 480x320 is smaller than 800x480, so the game pauses as soon as its screen exists.
		assertTrue(run.waitFor(() -> CupidGameScreen.instance != null && CupidGameScreen.instance.paused, 10000));
		// After 2 s it is still paused, so the pause holds and is not a passing state.
		run.run(2000);
		assertTrue(CupidGameScreen.instance.paused);

		// Growing to exactly 800x480 is enough to go on.
		CupidGameScreen.instance.onSizeChanged(800, 480);
		assertTrue(run.waitForScreen(2, 30000));
		run.quit();
	}
}
