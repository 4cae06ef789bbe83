package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.cache.GameData;
import norrolio.common.logger.LoggerReset;
import platforms.Android.GameRun;

/**
 * The store from the main menu with 40 coins in the purse. It opens on its third item (5 locks
 * for 15); Prev shows 10 bombs for 18 and Buy takes them; Next shows the locks again and Buy takes
 * them; a third Buy finds 7 coins too few and answers "not enough coins" without selling. More
 * games opens the companion app's page of the game, Back returns to the main menu. Buying needs
 * the companion app (the game started from it, connected to its service).
 */
// Robolectric keeps the statics of the game between the test methods (the engine of the last one
// until the new one starts), so each waits for the splash before the main menu.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StoreTest
{
	/**
	 * Arrows at both screen edges; Buy at centre, below them.
	 */
	private static final int PREV_X = 50, NEXT_X = 750, ARROW_Y = 163, BUY_X = 400, BUY_Y = 272;

	@After
	public void tearDown() throws Exception
	{
		LoggerReset.deactivate();
	}

	@Test
	public void buysWithEnoughCoinsRefusesWithTooFewAndGoesBack() throws Exception
	{
		GameRun run = openStore(40);

		run.tap(PREV_X, ARROW_Y);
		run.tap(BUY_X, BUY_Y);
		run.run(300);
		// Bombs cost 18: 40 − 18 = 22 coins.
		assertEquals(10 * 2880, GameData.persistentVars[3]);
		assertEquals(22 * 2880, GameData.persistentVars[6]);

		run.tap(NEXT_X, ARROW_Y);
		run.tap(BUY_X, BUY_Y);
		run.run(300);
		assertEquals(5 * 2880, GameData.persistentVars[4]);
		// Locks cost 15: 22 − 15 = 7.
		assertEquals(7 * 2880, GameData.persistentVars[6]);

		// 7 coins are fewer than 15, so the stock and purse stay as they were.
		run.tap(BUY_X, BUY_Y);
		run.run(300);
		assertEquals(5 * 2880, GameData.persistentVars[4]);
		assertEquals(7 * 2880, GameData.persistentVars[6]);
		assertTrue(run.events.toString(), run.events.contains("/custom/Store/Buy/NotEnoughMoney"));

		// The "not enough coins" pop-up holds the store's buttons for 3 s.
		run.run(3500);
		// More games, at the bottom right.
		run.tap(685, 435);
		run.run(500);
		assertTrue(run.opened.toString(), run.opened.contains(GameRun.COMPANION_GAME_PAGE));

		// Back, at the bottom left. It leads to the main menu (screen 2).
		run.tap(92, 435);
		assertTrue(run.waitForScreen(2, 20000));
		run.quit();
	}

	/**
	 * Prev from the first item wraps to the last (5 blue shots for 20), and a purse of exactly the
	 * price buys it.
	 */
	@Test
	public void prevWrapsToTheLastItemAndTheExactPriceBuys() throws Exception
	{
		GameRun run = openStore(20);

		// From the third item, two Prevs reach the first and the third wraps round to the last.
		run.tap(PREV_X, ARROW_Y);
		run.tap(PREV_X, ARROW_Y);
		run.tap(PREV_X, ARROW_Y);
		run.tap(BUY_X, BUY_Y);
		run.run(300);
		assertEquals(5 * 2880, GameData.persistentVars[5]);
		// A purse of exactly 20 is spent to 0.
		assertEquals(0, GameData.persistentVars[6]);
		run.quit();
	}

	/**
	 * With coins in the purse, the game started from the companion app goes from the main menu to
	 * the store.
	 */
	static GameRun openStore(int coins) throws Exception
	{
		GameData.persistentVars[6] = coins * 2880;
		// Installed before launch, so the game finds the companion app when it starts.
		GameRun.installCompanion();
		GameRun run = new GameRun(false);
		run.launchFromCompanion();
		// The splash comes first, as the class comment explains.
		assertTrue(run.waitForScreen(1, 10000));
		assertTrue(run.waitForScreen(2, 30000));
		run.run(1000);
		// The main menu's Store button.
		run.tap(300, 300);
		assertTrue(run.waitForScreen(3, 20000));
		run.run(1000);
		return run;
	}
}
