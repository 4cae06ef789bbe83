package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.cache.GameData;
import app.cache.GameSettings;
import norrolio.common.logger.LoggerReset;
import platforms.Android.FileStorage;
import platforms.Android.GameRun;

/**
 * Progress and settings outlive the program: a player buys 5 locks in the store (20 coins -> 5;
 * buying needs the companion app, the game is started from it), turns the music off in the pause
 * menu and exits through it. The program then starts again as a
 * new process does (the application's onCreate, then the launcher) with nothing kept in memory,
 * and finds the locks, the coins (PersistentVariablesRecord) and the music volume (configuration).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SavedProgressTest
{
	@After
	public void tearDown() throws Exception
	{
		LoggerReset.deactivate();
	}

	@Test
	public void progressAndSettingsSurviveARestart() throws Exception
	{
		// The store opens on 5 locks for 15, so 20 coins leave 5.
		GameRun run = StoreTest.openStore(20);
		run.tap(400, 272);
		run.run(300);
		assertEquals(5 * 2880, GameData.persistentVars[4]);
		run.back();
		// The pause menu's Music row: one tap turns the music to 0.
		run.tap(400, 187);
		assertTrue(run.waitFor(() -> GameSettings.getVolumeB() == 0, 5000));
		// Exit, then Yes on its question.
		run.tap(400, 339);
		run.tap(400, 244);
		run.run(10000);
		assertTrue(run.gameExited());

		// A new process: nothing of the last one in memory. (The engine object of the last run is
		// still there until the new one starts: wait for the splash before the main menu.)
		GameData.persistentVars[4] = 0;
		GameData.persistentVars[6] = 0;
		// Every value the second run must find is cleared in memory first, so only the saved files
		// can bring it back.
		GameSettings.setVolumeB(100);
		restart();

		GameRun again = new GameRun(false);
		// Started from the companion app again, as the first run was.
		again.launchFromCompanion();
		assertTrue(again.waitForScreen(1, 10000));
		assertTrue(again.waitForScreen(2, 30000));
		assertEquals(5 * 2880, GameData.persistentVars[4]);
		assertEquals(5 * 2880, GameData.persistentVars[6]);
		assertEquals(0, GameSettings.getVolumeB());
		again.quit();
	}

	/**
	 * Unreadable saved files (a record whose scrambled body is cut short, a configuration of two
	 * bytes) start the program with no progress and the default settings, whatever the last
	 * process had in memory.
	 */
	@Test
	public void unreadableSavedFilesStartWithDefaults() throws Exception
	{
		FileStorage.writeFile("PersistentVariablesRecord", new byte[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 7, 42, 42, 42 });
		FileStorage.writeFile("configuration", new byte[] { 0, 9 });
		// A purse and a volume unlike the defaults, so 0 coins and volume 100 can come only from
		// the reset.
		GameData.persistentVars[6] = 9 * 2880;
		GameSettings.setVolumeB(50);
		restart();

		GameRun run = new GameRun(false);
		run.launch();
		assertTrue(run.waitForScreen(1, 10000));
		assertTrue(run.waitForScreen(2, 30000));
		assertEquals(0, GameData.persistentVars[6]);
		assertEquals(100, GameSettings.getVolumeB());
		run.quit();
	}

	/**
	 * What a new process of the program does before its launcher runs: the application's onCreate,
	 * with the settings not yet read.
	 */
	private static void restart() throws Exception
	{
		LoggerReset.deactivate();
		// Clearing the flag makes the next onCreate read the configuration file again instead of
		// keeping the volume in memory.
		Field loaded = GameSettings.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
		RuntimeEnvironment.getApplication().onCreate();
	}
}
