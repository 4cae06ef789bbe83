package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.cache.GameData;
import platforms.Android.GameRun;

/**
 * Without the companion app (not connected, Scale.lastFrame == 0) the store does not sell: Buy
 * shows the companion promotion pop-up (Cancel closes it) and more games shows it too, whose
 * Install asks for the install link.
 */
// A class of its own: the installed-package list that ServiceHelper keeps for 15 s would carry
// StoreTest's companion over into this test in the same JVM.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StoreWithoutCompanionTest
{
	@Test
	public void buyAndMoreGamesShowTheCompanionPromotion() throws Exception
	{
		GameData.persistentVars[6] = 40 * 2880;
		GameRun run = new GameRun(false);
		// A plain launch, not from the companion app.
		run.launch();
		assertTrue(run.waitForScreen(2, 30000));
		run.run(1000);
		run.tap(300, 300);
		assertTrue(run.waitForScreen(3, 20000));
		run.run(1000);

		run.tap(400, 272); // Buy
		run.run(300);
		// The purse is untouched, so nothing was sold.
		assertEquals(40 * 2880, GameData.persistentVars[6]);
		run.tap(535, 348); // the pop-up's Cancel
		run.run(300);
		assertTrue(run.events.toString(), run.events.contains("/custom/PlayScapePromotion/Cancel"));

		run.tap(685, 435); // more games
		run.run(300);
		run.tap(265, 348); // the pop-up's Install
		run.run(300);
		// With no companion app, Install looks for it in the market.
		assertTrue(run.opened.toString(), run.opened.contains("market://search?q=companion%20app"));
		// The companion's page of the game opens only when the companion app is there.
		assertFalse(run.opened.toString(), run.opened.contains(GameRun.COMPANION_GAME_PAGE));
		run.quit();
	}
}
