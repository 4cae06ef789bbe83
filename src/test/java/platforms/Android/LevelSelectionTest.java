package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.cache.GameData;
import app.cache.IntList;
import app.cache.value.TimedValue;
import app.engine.SpriteManager;

/**
 * The level selection as a player uses it (scene 4 of assets-src/tables.txt): next and previous
 * page of level tiles, Back to the main menu, the store button, and the first tile, which starts
 * level 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LevelSelectionTest
{
	@Test
	public void pagesBackStoreAndALevel() throws Exception
	{
		GameRun run = new GameRun(false);
		run.launch();
		assertTrue(run.screens.toString(), run.waitForScreen(2, 30000));
		tapOn(run, 100, 350, 4); // main menu: Play
		// The first page starts at level 1.
		assertEquals(1, firstLevelShown(run, 1));

		run.tap(750, 180); // next page
		// Ten tiles a page: the next page starts at 11.
		assertEquals(11, firstLevelShown(run, 11));
		run.tap(50, 180); // previous page
		assertEquals(1, firstLevelShown(run, 1));
		assertTrue(run.events.toString(), run.events.contains("/custom/LevelSelection/Next") && run.events.contains("/custom/LevelSelection/Prev"));

		// Back leads to the main menu (2), Play then to level selection (4), the store button to
		// the store (3).
		tapOn(run, 92, 435, 2); // Back
		tapOn(run, 100, 350, 4);
		tapOn(run, 708, 435, 3); // to the store
		tapOn(run, 92, 435, 2); // store: Back
		tapOn(run, 100, 350, 4);
		tapOn(run, 144, 123, 5); // the first tile: level 1
		assertTrue(run.events.toString(), run.events.contains("/custom/LevelSelection/Level1"));
		assertEquals(0, GameData.timings[8]);
		run.quit();
	}

	/**
	 * The level number on the first tile of the page shown, once it is the expected one (or after
	 * 5 s).
	 */
	private static int firstLevelShown(GameRun run, int expected) throws Exception
	{
		int shown = 0;
		// Polls every 20 ms for up to 5 s. It returns the last number seen, or 0 when the group
		// has no tile.
		for (long end = System.currentTimeMillis() + 5000; shown != expected && System.currentTimeMillis() < end; run.run(20))
		{
			IntList tiles = SpriteManager.groups[123];
			Object value = tiles == null || tiles.size == 0 ? null : GameData.resultStore.get(tiles.data[0]);
			// Worked: a value of 0 gives level 1, and 28800 gives 11.
			shown = value instanceof TimedValue ? ((TimedValue) value).value / 2880 + 1 : 0;
		}
		return shown;
	}

	private static void tapOn(GameRun run, float x, float y, int screen) throws Exception
	{
		// Lets the screen settle for 300 ms, so the tap does not land during its entry.
		run.run(300);
		run.tap(x, y);
		assertTrue(run.screens.toString(), run.waitForScreen(screen, 15000));
	}
}
