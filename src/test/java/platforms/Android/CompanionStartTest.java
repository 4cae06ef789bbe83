package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start with the companion app installed: the launcher hands off to the companion's page of
 * the game; started again from there (with a launch source) it starts the game, which binds the
 * companion's service and, as its remote binder cannot be used here, goes on with its stand-in to
 * the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CompanionStartTest
{
	private static final String COMPANION = "playscape.norrolio.gameconsole.com";

	@Test
	public void theLauncherOpensTheCompanionsGamePageWhichStartsTheGame() throws Exception
	{
		PackageInfo companion = new PackageInfo();
		companion.packageName = COMPANION;
		companion.versionCode = 14;
		companion.applicationInfo = new ApplicationInfo();
		companion.applicationInfo.packageName = COMPANION;
		ActivityInfo page = new ActivityInfo();
		page.packageName = COMPANION;
		page.name = "norrolio.gameconsole.activities.GamePageActivity";
		page.applicationInfo = companion.applicationInfo;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(page);
		// As on a device, the game's own unbind at its end is no disconnect.
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);

		GameRun run = new GameRun(false);
		run.launch();
		assertEquals(Collections.singletonList(COMPANION + "/" + page.name), run.opened);
		assertNull(SolonGame.instance);

		Bundle fromCompanion = new Bundle();
		fromCompanion.putString("game.launch.source", COMPANION);
		run.launch(fromCompanion);
		assertTrue(run.screens.toString(), run.waitForScreen(2, 30000));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		run.quit();
	}
}
