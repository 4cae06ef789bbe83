/*
 * Plays levels 1 to 3 through the real launcher and screens of an 800x480 game and checks the
 * results. Each test starts from saved progress (if it saves any) and drives the game with taps.
 * It then waits on posted events, on live(...) counts and on GameData values. startLevel takes the
 * game from the main menu (screen 2) through the level selection (4) to a level (5). The game's
 * run is made anew for each test method and stopped after it. Counts of items, stars, coins and
 * levels are kept as multiples of 2880, one unit each.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.cache.GameData;
import norrolio.common.logger.LoggerReset;
import platforms.Android.FileStorage;
import platforms.Android.GameRun;

/**
 * A level as the player meets it, from the launcher: main menu, Play, level selection, a level
 * (levels 1 and 2 of the data: two still targets, five shots), played with taps on the 800x480
 * screen. The bow stands at the bottom centre and shoots towards a press below y 80.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LevelTest
{
	// Level 1's targets and level 2's (centres), a shot that leaves the screen downwards
	private static final int[][] LEVEL1 = { { 424, 121 }, { 115, 210 } };
	/**
	 * Each point is tapped once by shoot; a level has two targets, so two hits win it with three
	 * of its five shots left.
	 */
	private static final int[][] LEVEL2 = { { 449, 202 }, { 99, 133 } };
	/**
	 * Five taps here spend a level's five shots with no hit, which loses it.
	 */
	private static final int[] MISS = { 400, 470 };
	// Buttons of the level end's board: Completed (Next, Restart, Levels), Failed (Restart, Levels, Store)
	private static final int[] NEXT = { 322, 336 }, RESTART_WON = { 402, 336 }, LEVELS_WON = { 482, 336 };
	private static final int[] LEVELS_LOST = { 442, 336 }, STORE_LOST = { 522, 336 };
	// Level buttons: blue shots, locks, bombs; the rating pop-up's Rate and Later
	private static final int[] BLUE = { 47, 39 }, LOCK = { 132, 39 }, BOMB = { 217, 39 };
	private static final int[] RATE = { 542, 316 }, LATER = { 249, 316 };

	/**
	 * Set -Dverbose=true to get a verbose run; JUnit builds a new instance, so a new run, for each
	 * test method.
	 */
	private final GameRun run = new GameRun(Boolean.getBoolean("verbose"));

	@After
	public void quit() throws Exception
	{
		// The game stops here, after passing or failing tests alike, so the next test's launch
		// starts its own game.
		run.quit();
		LoggerReset.deactivate();
	}

	@Test
	public void aLevelIsPlayedToAWinAndToALoss() throws Exception
	{
		startLevel(1);
		shoot(LEVEL1);
		await("won", () -> run.events.contains("/custom/LevelEnd/Completed"));
		// The won board differs from the lost one only in live(146), which is 1 here and 0 at the
		// loss below.
		await("Completed board", () -> GameRun.live(146) == 1 && GameRun.live(127) == 1 && GameRun.live(126) == 1 && GameRun.live(37) == 0);

		tap(RESTART_WON);
		// A count of 2 means one start from startLevel and one from Restart.
		await("level 1 again", () -> count("/custom/Level1/Started") == 2);
		for (int i = 0; i < 5; i++)
			tap(MISS);
		await("lost", () -> run.events.contains("/custom/Level1/Failed"));
		await("Failed board", () -> GameRun.live(146) == 0 && GameRun.live(127) == 1 && GameRun.live(126) == 1 && GameRun.live(37) == 0);
		// Losing leaves the game on the level screen (5), with the board over it.
		assertEquals(5, run.screen());
	}

	@Test
	public void bombsLocksAndBlueShotsAreUsedAndRunOut() throws Exception
	{
		Hashtable<String, Integer> saved = new Hashtable<>();
		saved.put("Bombs@1", 2880);
		saved.put("Locks@1", 2880);
		saved.put("BlueShots@1", 2880);
		// One bomb, one lock and one blue shot in stock, loaded into GameData before the launch.
		save(saved);
		startLevel(1);

		tap(LOCK);
		await("lock", () -> run.events.contains("/custom/Level1/Locks/Click"));
		// The single saved lock is spent, so index 4 drops from 2880 to 0, and the second tap only
		// reports Empty.
		assertEquals(0, GameData.persistentVars[4]);
		tap(LOCK);
		await("no lock left", () -> run.events.contains("/custom/Level1/Locks/Empty"));

		tap(BLUE);
		await("blue mode", () -> run.events.contains("/custom/Level1/BlueShots/On"));
		// Only the first target is shot; the bomb below has the second target left to finish.
		shoot(new int[][] { LEVEL1[0] });
		await("blue shot spent, first target hit", () -> GameData.persistentVars[5] == 0 && GameRun.live(64) == 1);
		tap(BLUE);
		await("no blue shot left", () -> run.events.contains("/custom/Level1/BlueShots/Empty"));

		tap(BOMB);
		await("bomb", () -> run.events.contains("/custom/Level1/Bombs/Click"));
		assertEquals(0, GameData.persistentVars[3]);
		// The bomb alone completes the level, with no further shot fired.
		await("the bomb wins the level", () -> run.events.contains("/custom/LevelEnd/Completed"));
		tap(BOMB);
		await("no bomb left", () -> run.events.contains("/custom/Level1/Bombs/Empty"));
		// the blue shot cost no shot: all five left, three stars
		await("stars", () -> GameData.persistentVars[8] == 8640);
	}

	@Test
	public void theLevelEndLeadsToTheNextLevelRestartLevelSelectionAndStore() throws Exception
	{
		startLevel(1);
		shoot(LEVEL1);
		await("won", () -> GameRun.live(146) == 1);
		tap(RESTART_WON);
		await("restart", () -> run.events.contains("/custom/LevelEnd/Restart") && count("/custom/Level1/Started") == 2);

		for (int i = 0; i < 5; i++)
			tap(MISS);
		await("lost", () -> GameRun.live(154) == 1);
		tap(LEVELS_LOST);
		// Levels from the lost board leads to the level selection (screen 4).
		assertTrue(run.waitForScreen(4, 10000));
		assertTrue(run.events.contains("/custom/LevelEnd/LevelSelection"));

		// 144 is level 1's tile, by the formula in startLevel.
		tap(144, 123);
		await("level 1 from the level selection", () -> count("/custom/Level1/Started") == 3);
		shoot(LEVEL1);
		await("won", () -> GameRun.live(146) == 1);
		tap(NEXT);
		await("next level", () -> run.events.contains("/custom/Level2/Started"));
		// Checked right after Next, from the won board of level 1.
		assertEquals(2880, GameData.timings[8]);

		for (int i = 0; i < 5; i++)
			tap(MISS);
		await("lost", () -> GameRun.live(154) == 1);
		tap(STORE_LOST);
		// Store from the lost board leads to screen 3.
		assertTrue(run.waitForScreen(3, 10000));
		assertTrue(run.events.contains("/custom/LevelEnd/GoToStore"));
	}

	@Test
	public void starsAndTheLevelReachedAreSaved() throws Exception
	{
		startLevel(1);
		shoot(LEVEL1);
		await("won", () -> GameRun.live(126) == 1);
		tap(LEVELS_WON);
		assertTrue(run.waitForScreen(4, 10000));
		// Runs half a second more before the saved record is read back from the file.
		run.run(500);

		Hashtable<?, ?> saved = GameData.parseVariables(FileStorage.readFile("PersistentVariablesRecord"));
		assertEquals("level 2 reached", 2880, saved.get("LevelReached@1"));
		assertEquals("three stars: 3 of 5 shots left", 8640, saved.get("Level1Stars@1"));
		// 5 units: one per target (2) and one per star (3).
		assertEquals("two targets and three stars", 5 * 2880, saved.get("_COINS@1"));
	}

	@Test
	public void theRatingPromptAfterTheSecondLevelRatesOrNot() throws Exception
	{
		Hashtable<String, Integer> saved = new Hashtable<>();
		saved.put("LevelReached@1", 2880);
		// With level 2 reached, its tile in the level selection can start it.
		save(saved);
		startLevel(2);
		shoot(LEVEL2);
		await("won", () -> GameRun.live(146) == 1);
		tap(NEXT);
		await("rating pop-up", () -> GameRun.live(93) == 1 && GameRun.live(92) == 2);
		tap(LATER);
		await("no thanks: level 3", () -> run.events.contains("/custom/Rating/NoThanks") && run.events.contains("/custom/Level3/Started"));
		// Later leaves index 0 at 0; Rate below sets it to 2880.
		assertEquals(0, GameData.persistentVars[0]);

		for (int i = 0; i < 5; i++)
			tap(MISS);
		await("lost", () -> GameRun.live(126) == 1);
		tap(LEVELS_LOST);
		assertTrue(run.waitForScreen(4, 10000));
		// 272 = 144 + 128, level 2's tile.
		tap(272, 123);
		await("level 2 again", () -> count("/custom/Level2/Started") == 2);
		shoot(LEVEL2);
		await("won", () -> GameRun.live(146) == 1);
		tap(NEXT);
		await("rating pop-up", () -> GameRun.live(92) == 2);
		tap(RATE);
		// Only the link's prefix is checked, not the application id after it.
		await("rated: market link, level 3", () -> opened("market://details?id=") && count("/custom/Level3/Started") == 2);
		assertTrue(run.events.contains("/custom/Rating/Yes"));
		assertEquals(2880, GameData.persistentVars[0]);
	}

	/**
	 * The rules the jobs rest on: two stars with some but less than half the shots left (coins =
	 * targets + stars), better stars kept, LevelReached raised only by the highest level, no
	 * rating prompt once rated, and no loss on the last shot while a blue shot is in stock.
	 */
	@Test
	public void starsProgressRatingAndTheLastShotFollowTheRules() throws Exception
	{
		Hashtable<String, Integer> saved = new Hashtable<>();
		saved.put("LevelReached@1", 2880);
		saved.put("Level1Stars@1", 8640);
		saved.put("HasRated@1", 2880);
		saved.put("BlueShots@1", 2880);
		save(saved);
		// The saved record holds three stars for level 1 already, level 2 reached, the rating
		// given and one blue shot.
		startLevel(1);
		// A miss first, so the two hits leave 2 of 5 shots, some but fewer than half: two stars,
		// and coins 2 targets + 2 stars = 4 units.
		tap(MISS);
		shoot(LEVEL1);
		await("won", () -> GameRun.live(126) == 1);
		assertEquals("two targets and two stars", 4 * 2880, GameData.persistentVars[6]);
		// The earlier three stars (8640) outrank the new two, so they stay.
		assertEquals("three stars kept", 8640, GameData.persistentVars[8]);
		// Winning level 1 leaves LevelReached at 2880; only level 2's win below raises it to 5760.
		assertEquals("level 2 stays the highest", 2880, GameData.persistentVars[7]);

		tap(LEVELS_WON);
		assertTrue(run.waitForScreen(4, 10000));
		tap(272, 123);
		await("level 2", () -> run.events.contains("/custom/Level2/Started") && GameRun.live(37) == 1);
		run.run(300);
		shoot(LEVEL2);
		await("won", () -> GameRun.live(146) == 1);
		assertEquals(5760, GameData.persistentVars[7]);
		tap(NEXT);
		await("rated already: level 3 at once", () -> run.events.contains("/custom/Level3/Started") && GameRun.live(37) == 1);
		// live(93) was 1 when the rating pop-up showed; 0 here means no pop-up.
		assertEquals(0, GameRun.live(93));

		run.run(300);
		for (int i = 0; i < 5; i++)
			tap(MISS);
		// All five shots missed, yet 2.5 s later the level has not failed, since a blue shot is
		// still in stock.
		run.run(2500);
		assertTrue("not lost with a blue shot in stock", !run.events.contains("/custom/Level3/Failed") && GameRun.live(37) == 1);
		tap(BLUE);
		// The blue shot, fired after the five misses, fails the level once it is spent.
		tap(MISS);
		await("lost after the blue shot", () -> run.events.contains("/custom/Level3/Failed"));
	}

	// main menu -> Play -> level selection -> the level's tile (first row)
	private void startLevel(int level) throws Exception
	{
		run.launch();
		assertTrue(run.waitForScreen(2, 30000));
		tap(101, 350);
		assertTrue(run.waitForScreen(4, 10000));
		// Level tiles sit 128 apart in the first row, from x 144: level 1 at 144, level 2 at 272.
		tap(144 + 128 * (level - 1), 123);
		assertTrue(run.waitForScreen(5, 10000));
		await("level " + level, () -> run.events.contains("/custom/Level" + level + "/Started") && GameRun.live(37) == 1);
		// A short run after the level starts, before the test's first tap.
		run.run(300);
	}

	private void shoot(int[][] targets) throws Exception
	{
		for (int[] t : targets)
			tap(t);
	}

	private void tap(int[] p) throws Exception
	{
		tap(p[0], p[1]);
	}

	private void tap(int x, int y) throws Exception
	{
		run.tap(x, y);
	}

	private void await(String what, BooleanSupplier condition) throws Exception
	{
		// The deadline is wall-clock time, while each pass advances the game by 50 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			run.run(50);
		// Evaluated once more after the loop, so a timeout fails with the label in what.
		assertTrue(what, condition.getAsBoolean());
	}

	private int count(String event)
	{
		// The count runs under the list's own lock, so writers locking the same list cannot change
		// it midway.
		synchronized (run.events)
		{
			return (int) run.events.stream().filter(event::equals).count();
		}
	}

	private boolean opened(String link)
	{
		synchronized (run.opened)
		{
			// A prefix match, so any link that begins with the given text counts.
			return run.opened.stream().anyMatch(l -> l.startsWith(link));
		}
	}

	// Saved progress (PersistentVariablesRecord) from an earlier run; the application, created
	// before the test, reads it as its start does.
	private static void save(Hashtable<String, Integer> variables) throws Exception
	{
		// Mode 0 (private) replaces any earlier record with the new one.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("PersistentVariablesRecord", 0))
		{
			out.write(GameData.encodeVariables(variables));
		}
		// Reloads GameData from the new file, so the later launch starts from these values.
		GameData.loadPersistentVariables();
	}
}
