package platforms.Android;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plays the game under Robolectric as Android starts it (GameRun), with the taps of the command
 * line, printing each screen the game enters and each game event it posts; it ends when the taps
 * are done or the game exits.
 *
 * Run: mvn -B -q test -Dtest=Play -Dtaps="6000 400,300 2000 BACK 1000"
 * taps: a number pauses that many ms, "x,y" taps that point of the 800x480 screen, BACK presses
 * the back key. With -Dcompanion the device has the companion app installed: the launcher hands
 * off to its page of the game, which starts the game again as the companion app does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Play
{
	@Test
	public void play() throws Exception
	{
		String taps = System.getProperty("taps");
		// Without -Dtaps the test is skipped, not failed.
		Assume.assumeTrue("no -Dtaps given", taps != null);
		boolean companion = System.getProperty("companion") != null;
		GameRun run = new GameRun(true);
		if (companion)
			GameRun.installCompanion();
		run.launch();
		// No game instance after launch means the launcher handed off, so it is started again as
		// the companion app would start it.
		if (companion && SolonGame.instance == null)
			run.launchFromCompanion();
		// Tokens are split on whitespace; for example, "6000 400,300 BACK" waits 6 s, taps
		// 400,300, then presses BACK.
		for (String tap : taps.trim().split("\\s+"))
		{
			if (run.gameExited())
				break;
			if (tap.equalsIgnoreCase("BACK"))
				run.back();
			else if (tap.contains(","))
				run.tap(Float.parseFloat(tap.split(",")[0]), Float.parseFloat(tap.split(",")[1]));
			else
				run.run(Long.parseLong(tap));
		}
		if (run.gameExited())
			System.out.println("game exited");
		// quit returns at once when the game has already exited.
		run.quit();
	}
}
