package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.CupidGameScreen;
import app.GameLoop;
import app.Services;

/**
 * The start as Android does it, without the companion app: the launcher starts SolonGame, which
 * connects StubSocialService, then builds its views around the Canvas, whose surface starts the
 * engine: splash screen (1), then main menu (2). Quitting ends the game and releases its services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest
{
	@Test
	public void launcherStartsTheGameWhichShowsTheSplashAndTheMainMenu() throws Exception
	{
		// setup() runs create, start and resume; the launcher must forward to SolonGame and finish
		// itself.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(SolonGame.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// Starting SolonGame with the launcher's own intent gives it the same extras a device
		// would pass.
		ActivityController<SolonGame> controller = Robolectric.buildActivity(SolonGame.class, next).setup();
		SolonGame game = controller.get();
		// Runs work posted to the main looper, such as the service connection, before the checks
		// below.
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(game, SolonGame.instance);
		assertTrue(Services.isInitialized());
		assertTrue(game.socialService instanceof StubSocialService);
		assertTrue(game.viewsInitialized);
		assertNotNull(game.canvas);
		assertSame(game.canvas.getParent(), game.overlayLayout.getParent());
		assertEquals(game.getResources().getDisplayMetrics().densityDpi, GameLoop.densityDpi);
		assertTrue(game.isActive());

		// The device gives the Canvas its surface: the engine starts, shows the splash screen and
		// then the main menu on its own, in real time.
		game.canvas.surfaceCreated(game.canvas.getHolder());
		// Robolectric never calls the surface callbacks itself; the measured canvas size stands in
		// for the device's.
		game.canvas.surfaceChanged(game.canvas.getHolder(), PixelFormat.RGB_565, game.canvas.getWidth(), game.canvas.getHeight());
		assertSame(CupidGameScreen.instance, game.canvas.engine);
		List<Integer> screens = new ArrayList<>();
		// The engine runs on its own thread in real time, so the limit is wall-clock time; idling
		// the looper lets its posted UI work proceed.
		long end = System.currentTimeMillis() + 30000;
		while (!screens.contains(2) && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			int screen = CupidGameScreen.instance.activeState;
			// Only changes are recorded, so [1, 2] means the splash and then the menu, however
			// many frames each lasted.
			if (screens.isEmpty() || screens.get(screens.size() - 1) != screen)
				screens.add(screen);
			Thread.sleep(20);
		}
		// Other screens may come between; the menu just has to follow the splash.
		assertTrue(screens.toString(), screens.indexOf(1) >= 0 && screens.indexOf(2) > screens.indexOf(1));

		// Quitting ends the game thread, which finishes the activity; its end releases the services.
		CupidGameScreen.instance.requestStop();
		end = System.currentTimeMillis() + 10000;
		while (!game.isFinishing() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(game.isFinishing());
		// Destroying the activity is what releases the services and clears SolonGame.instance.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!Services.isInitialized());
		assertNull(SolonGame.instance);
	}
}
