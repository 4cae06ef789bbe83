package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import norrolio.common.logger.LoggerReset;

/**
 * The start with the companion app installed: the launcher hands off to the companion's page of
 * the game; started again from there (with a launch source) it starts the game, which binds the
 * companion's service and, as its remote binder cannot be used here, goes on with its stand-in to
 * the main menu.
 */
// Robolectric keeps the statics of the game between the test methods (the engine of the last one
// until the new one starts), so each waits for the splash before the main menu.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CompanionStartTest
{
	@After
	public void tearDown() throws Exception
	{
		LoggerReset.deactivate();
	}

	@Test
	public void theLauncherOpensTheCompanionsGamePageWhichStartsTheGame() throws Exception
	{
		// Must come before launch, so that the launcher finds the companion.
		GameRun.installCompanion();

		GameRun run = new GameRun(false);
		run.launch();
		// The launcher only opens the companion's page and does not start the game.
		assertEquals(Collections.singletonList(GameRun.COMPANION_GAME_PAGE), run.opened);
		assertNull(SolonGame.instance);

		run.launchFromCompanion();
		// Screen 1 is the splash and 2 the main menu, as the note above the class says.
		assertTrue(run.waitForScreen(1, 10000));
		assertTrue(run.screens.toString(), run.waitForScreen(2, 30000));
		// The game has bound the companion's service.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		run.quit();
	}

	/**
	 * Connected to the companion's service (Scale.lastFrame == 2880), the main menu's Missions
	 * opens the companion's page of the game and More its catalog.
	 */
	@Test
	public void missionsAndMoreOpenTheCompanionsPages() throws Exception
	{
		GameRun.installCompanion();
		GameRun run = new GameRun(false);
		run.launchFromCompanion();
		assertTrue(run.waitForScreen(1, 10000));
		assertTrue(run.screens.toString(), run.waitForScreen(2, 30000));
		run.run(300);

		// Coordinates are in the 800x480 view set by the configuration.
		run.tap(500, 350); // Missions
		run.run(300);
		assertTrue(run.opened.toString(), run.opened.contains(GameRun.COMPANION_GAME_PAGE));
		// The tap is also reported as an event under the menu's path.
		assertTrue(run.events.contains("/custom/MainMenu/Missions"));
		run.tap(700, 350); // More
		run.run(300);
		assertTrue(run.opened.toString(), run.opened.contains(GameRun.COMPANION + "/norrolio.gameconsole.views.impl.Catalog"));
		run.quit();
	}
}
