package platforms.Android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The main menu's buttons as a player taps them (positions from assets-src/tables.txt, scene 2):
 * Play opens the level selection, Store the store, Missions the game's page and More the catalog
 * of the companion app (the social service is connected, Scale.lastFrame == 2880), Exit ends the
 * game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainMenuTest
{
	private static final String COMPANION = "playscape.norrolio.gameconsole.com/norrolio.gameconsole.";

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

		run.tap(500, 350); // Missions
		run.run(300);
		assertTrue(run.opened.toString(), run.opened.contains(COMPANION + "activities.GamePageActivity"));
		assertTrue(run.events.contains("/custom/MainMenu/Missions"));
		run.tap(700, 350); // More
		run.run(300);
		assertTrue(run.opened.toString(), run.opened.contains(COMPANION + "views.impl.Catalog"));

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
		run.run(300);
		run.tap(x, y);
		assertTrue(run.screens.toString(), run.waitForScreen(screen, 15000));
	}
}
