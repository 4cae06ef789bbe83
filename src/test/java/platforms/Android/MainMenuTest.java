package platforms.Android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The main menu's buttons as a player taps them (positions from assets-src/tables.txt, scene 2):
 * Play opens the level selection, Store the store, Exit ends the game. Without the companion app
 * (not connected, Scale.lastFrame == 0) Missions shows the companion promotion pop-up, whose
 * Install asks for the companion's install link, and More the game's own other-games panel, whose
 * links open their pages. (With the companion: CompanionStartTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainMenuTest
{
	@Test
	public void eachButtonOfTheMainMenuLeadsWhereItSays() throws Exception
	{
		GameRun run = new GameRun(false);
		run.launch();
		assertTrue(run.screens.toString(), run.waitForScreen(2, 30000));

		tapOn(run, 100, 350, 4); // Play
		assertTrue(run.events.contains("/custom/MainMenu/Play"));
		tapOn(run, 92, 435, 2); // level selection: Back
		tapOn(run, 300, 350, 3); // Store
		assertTrue(run.events.contains("/custom/MainMenu/Store"));
		tapOn(run, 92, 435, 2); // store: Back

		// Missions and More open pop-ups without a change of screen, so each tap is followed by a
		// plain run.
		run.tap(500, 350); // Missions
		run.run(300);
		assertTrue(run.events.contains("/custom/MainMenu/Missions"));
		run.tap(265, 348); // the companion promotion pop-up: Install
		run.run(300);
		assertTrue(run.opened.toString(), run.opened.contains("market://search?q=companion%20app"));
		assertTrue(run.events.contains("/custom/PlayScapePromotion/Install"));
		run.tap(700, 350); // More
		run.run(300);
		assertTrue(run.events.contains("/custom/MainMenu/More"));
		run.tap(300, 170); // the other-games panel: game 1
		run.run(300);
		assertTrue(run.opened.toString(), run.opened.contains("market://search?q=casual%20games"));
		// Without the companion, nothing hands off to its page.
		assertFalse(run.opened.toString(), run.opened.contains(GameRun.COMPANION_GAME_PAGE));

		// Exit ends the game instead of leading to a screen, so the wait is for gameExited.
		run.tap(760, 40); // Exit
		long end = System.currentTimeMillis() + 10000;
		while (!run.gameExited() && System.currentTimeMillis() < end)
			run.run(20);
		assertTrue(run.gameExited());
		assertTrue(run.events.contains("/custom/MainMenu/Exit"));
	}

	/**
	 * Taps a button once its screen has settled and waits for the screen it leads to.
	 */
	private static void tapOn(GameRun run, float x, float y, int screen) throws Exception
	{
		// Lets the screen settle for 300 ms, so the tap does not land during its entry.
		run.run(300);
		run.tap(x, y);
		assertTrue(run.screens.toString(), run.waitForScreen(screen, 15000));
	}
}
