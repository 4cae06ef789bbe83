package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.cache.GameSettings;
import platforms.Android.FileStorage;
import platforms.Android.GameRun;

/**
 * The pause menu that BACK opens, item by item (rows of the 800x480 screen): Music and Sound FX
 * step their volume from 100 to 0 and save it, Resume closes the menu, Continue starts the screen
 * again (the level selection), New game goes to the main menu, and Exit asks its question: No
 * keeps the game, Yes ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PauseMenuTest
{
	/**
	 * Menu rows are 38 px apart, for example RESUME 149 + 38 = MUSIC 187. X is the screen's centre
	 * column.
	 */
	private static final int X = 400, RESUME = 149, MUSIC = 187, EFFECTS = 225, CONTINUE = 263, NEW_GAME = 301, EXIT = 339;
	/**
	 * The Exit question's Yes and No rows are also 38 px apart.
	 */
	private static final int YES = 244, NO = 282;

	@Test
	public void backOpensThePauseMenuWhoseItemsDoWhatTheySay() throws Exception
	{
		GameRun run = new GameRun(false);
		run.launch();
		assertTrue(run.waitForScreen(2, 30000));
		run.run(1000);
		// Taken once the main menu is up. The same instance serves every later screen of this run.
		CupidGameScreen game = CupidGameScreen.instance;

		run.back();
		assertTrue(game.isMenuShowing());
		run.tap(X, MUSIC);
		run.tap(X, EFFECTS);
		// One tap each takes both volumes from 100 straight to 0.
		assertTrue(run.waitFor(() -> GameSettings.getVolumeB() == 0 && GameSettings.getVolumeA() == 0, 5000));
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(FileStorage.readFile("configuration")));
		// Skips the fields stored before the two volumes.
		saved.readUTF();
		saved.readInt();
		saved.readInt();
		saved.readInt();
		assertEquals(0, saved.readInt());
		assertEquals(0, saved.readInt());
		// Near the right edge of the menu (x 96..704), which is still its row.
		run.tap(680, RESUME);
		assertTrue(run.waitFor(() -> !game.isMenuShowing(), 5000));

		// Play -> level selection; Continue there starts it again, through the loading screen.
		run.tap(100, 300);
		assertTrue(run.waitForScreen(4, 20000));
		run.run(1000);
		run.back();
		assertTrue(game.isMenuShowing());
		// Counted before Continue, so the wait below sees a new entry of level selection (screen
		// 4, "/room/2"), not the one from Play.
		int entered = entries(run, "/room/2");
		run.tap(X, CONTINUE);
		assertTrue(run.waitFor(() -> entries(run, "/room/2") > entered, 20000));
		run.run(1000);
		run.back();
		run.tap(X, NEW_GAME);
		assertTrue(run.waitForScreen(2, 20000));
		run.run(1000);

		run.back();
		run.tap(X, EXIT);
		// Exit closes the menu to ask its question, so No is checked by the menu showing again.
		assertTrue(run.waitFor(() -> !game.isMenuShowing(), 5000));
		run.tap(X, NO);
		assertTrue(run.waitFor(() -> game.isMenuShowing(), 5000));
		run.tap(X, EXIT);
		run.tap(X, YES);
		// Leaves the exit time to finish before gameExited is asked.
		run.run(10000);
		assertTrue(run.gameExited());
	}

	/**
	 * How often the game entered that room: each screen from the main menu on is posted as
	 * "/room/" + (screen - 2) when it is entered.
	 */
	private static int entries(GameRun run, String room)
	{
		synchronized (run.events)
		{
			return (int) run.events.stream().filter(room::equals).count();
		}
	}
}
