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
import app.cache.IntList;
import app.cache.MapSection;
import app.engine.SpriteManager;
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
public class ScratchLevelCheck
{
	// Level 1's targets and level 2's (centres), a shot that leaves the screen downwards
	private static final int[][] LEVEL1 = { { 424, 121 }, { 115, 210 } };
	private static final int[][] LEVEL2 = { { 449, 202 }, { 99, 133 } };
	private static final int[] MISS = { 400, 470 };
	// Buttons of the level end's board: Completed (Next, Restart, Levels), Failed (Restart, Levels, Store)
	private static final int[] NEXT = { 322, 336 }, RESTART_WON = { 402, 336 }, LEVELS_WON = { 482, 336 };
	private static final int[] RESTART_LOST = { 362, 336 }, LEVELS_LOST = { 442, 336 }, STORE_LOST = { 522, 336 };
	// Level buttons: blue shots, locks, bombs; the rating pop-up's Rate and Later
	private static final int[] BLUE = { 47, 39 }, LOCK = { 132, 39 }, BOMB = { 217, 39 };
	private static final int[] RATE = { 542, 316 }, LATER = { 249, 316 };

	private final GameRun run = new GameRun(true);

	@After
	public void quit() throws Exception
	{
		run.quit();
		LoggerReset.deactivate();
	}

	@Test
	public void lockOnMovingTargets() throws Exception
	{
		Hashtable<String, Integer> saved = new Hashtable<>();
		saved.put("LevelReached@1", 5 * 2880);
		saved.put("Locks@1", 2880);
		save(saved);
		startLevel(3);
		int[] xs = xs();
		run.run(500);
		int[] xs2 = xs();
		System.out.println("moving: " + java.util.Arrays.toString(xs) + " -> " + java.util.Arrays.toString(xs2));
		tap(LOCK);
		run.run(300);
		xs = xs();
		run.run(1000);
		xs2 = xs();
		System.out.println("locked: " + java.util.Arrays.toString(xs) + " -> " + java.util.Arrays.toString(xs2));
		// shoot at them
		IntList ids = SpriteManager.groups[64];
		for (int i = 0; i < ids.size; i++) {
			if (ids.data[i] == -1) continue;
			MapSection s = CupidGameScreen.instance.hostView.getSprite(ids.data[i]);
			if (s == null || s.resetTimer()) continue;
			int x = app.cache.SessionTimes.getSlotA(CupidGameScreen.instance.hostView, ids.data[i]) / 2880 + 35;
			int y = app.cache.SessionTimes.getSlotB(CupidGameScreen.instance.hostView, ids.data[i]) / 2880 + 29;
			tap(x, y);
		}
		await("won", () -> live(146) == 1);
		System.out.println("stars L3 " + GameData.persistentVars[10] + " reached " + GameData.persistentVars[7]);
	}

	@Test
	public void timeLimit() throws Exception
	{
		Hashtable<String, Integer> saved = new Hashtable<>();
		saved.put("LevelReached@1", 5 * 2880);
		save(saved);
		startLevel(5);
		long t = System.currentTimeMillis();
		long end = t + 60000;
		while (!run.events.contains("/custom/Level5/Failed") && System.currentTimeMillis() < end) run.run(100);
		System.out.println("time limit loss after " + (System.currentTimeMillis() - t) + " ms: " + run.events.contains("/custom/Level5/Failed"));
	}

	@Test
	public void starsTwoThenOneAndReplay() throws Exception
	{
		Hashtable<String, Integer> saved = new Hashtable<>();
		saved.put("LevelReached@1", 3 * 2880);
		saved.put("Level1Stars@1", 5760);
		save(saved);
		startLevel(1);
		tap(MISS);
		shoot(LEVEL1);
		await("won", () -> live(146) == 1);
		System.out.println("after 1 miss: stars " + GameData.persistentVars[8] + " reached " + GameData.persistentVars[7] + " coins " + GameData.persistentVars[6]);
		tap(RESTART_WON);
		await("again", () -> count("/custom/Level1/Started") == 2);
		tap(MISS); tap(MISS); tap(MISS);
		shoot(LEVEL1);
		await("won", () -> live(146) == 1);
		System.out.println("after 3 misses: stars " + GameData.persistentVars[8] + " reached " + GameData.persistentVars[7] + " coins " + GameData.persistentVars[6]);
		run.run(1500);
	}

	private int[] xs()
	{
		IntList ids = SpriteManager.groups[64];
		int[] r = new int[ids == null ? 0 : ids.size];
		for (int i = 0; i < r.length; i++)
			r[i] = ids.data[i] == -1 ? -1 : app.cache.SessionTimes.getSlotA(CupidGameScreen.instance.hostView, ids.data[i]) / 2880;
		return r;
	}

	// main menu -> Play -> level selection -> the level's tile (first row)
	private void startLevel(int level) throws Exception
	{
		run.launch();
		assertTrue(run.waitForScreen(2, 30000));
		tap(101, 350);
		assertTrue(run.waitForScreen(4, 10000));
		tap(144 + 128 * (level - 1), 123);
		assertTrue(run.waitForScreen(5, 10000));
		await("level " + level, () -> run.events.contains("/custom/Level" + level + "/Started") && live(37) == 1);
		run.run(300);
	}

	private void shoot(int[][] targets) throws Exception
	{
		for (int[] t : targets)
			tap(t);
	}

	private void tap(int[] p) throws Exception
	{
		run.tap(p[0], p[1]);
	}

	private void tap(int x, int y) throws Exception
	{
		run.tap(x, y);
	}

	private void await(String what, BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			run.run(50);
		assertTrue(what, condition.getAsBoolean());
	}

	private int count(String event)
	{
		synchronized (run.events)
		{
			return (int) run.events.stream().filter(event::equals).count();
		}
	}

	// Live sprites of a code's group in the running scene
	private static int live(int code)
	{
		IntList ids = SpriteManager.groups[code];
		int n = 0;
		for (int i = 0; ids != null && i < ids.size; i++)
		{
			MapSection s = ids.data[i] == -1 ? null : CupidGameScreen.instance.hostView.getSprite(ids.data[i]);
			if (s != null && s.pixels != null && !s.resetTimer())
				n++;
		}
		return n;
	}

	// Saved progress (PersistentVariablesRecord) from an earlier run; the application, created
	// before the test, reads it as its start does.
	private static void save(Hashtable<String, Integer> variables) throws Exception
	{
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("PersistentVariablesRecord", 0))
		{
			out.write(GameData.encodeVariables(variables));
		}
		GameData.loadPersistentVariables();
	}
}
