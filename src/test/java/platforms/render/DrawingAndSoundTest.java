package platforms.render;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import platforms.Android.GLContext;
import platforms.Android.GameRun;
import platforms.Android.SurfaceRenderer;
import standins.ShadowBatchPainter;
import standins.ShadowGLContext;
import standins.StubGL;

/**
 * What the player sees and hears in the program's own start: every screen visited is drawn
 * through SurfaceRenderer and GL with its background (images/900N) and the images of its objects
 * (images/, key = anim x 10, objects from assets-src/tables.txt) and text in a font of the assets
 * (fonts/; the splash has none); the level starts
 * its music (sound 6, MediaPlayer) and the pause from BACK stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DrawingAndSoundTest
{
	private static final int SPLASH = 1, MENU = 2, STORE = 3, LEVELS = 4, LEVEL = 5;

	@Test
	public void screensAreDrawnWithTheirImagesAndTextAndTheLevelPlaysItsMusic() throws Exception
	{
		// Every source reports 2000 ms with no preparation delay, so the music can prepare and
		// play under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		GameRun run = new GameRun(false);
		run.launch();
		assertShows(run, SPLASH, false, 9001, 120);
		assertShows(run, MENU, true, 9002, 30, 80, 90, 100, 110, 140);
		// Tap positions are in the 800x480 landscape layout from @Config and must follow any
		// change to it.
		run.tap(300, 350); // Store
		assertShows(run, STORE, true, 9003, 160, 170, 180, 190, 200, 220, 230, 1200);
		run.tap(92, 435); // Back
		assertShows(run, MENU, true, 9002, 30, 80, 90, 100, 110, 140);
		run.tap(100, 350); // Play
		assertShows(run, LEVELS, true, 9004, 40, 270, 280, 300, 310, 1230);
		run.tap(144, 123); // level 1
		assertShows(run, LEVEL, true, 9005, 370, 380, 390, 400, 640);

		assertTrue(ShadowGLContext.framesPresented > 0 && SurfaceRenderer.getInstance().getFrameCount() > 0);
		// Counted over all the screens visited, since the stub counts every call from start.
		assertTrue(StubGL.of(GLContext.gl).count("glGenTextures") >= 10);

		MediaPlayer music = (MediaPlayer) ResourceManager.players[6];
		assertTrue(music != null && music.isPlaying());
		// Back pauses the level; run(300) gives the game time to stop the player before the check.
		run.back();
		run.run(300);
		assertFalse(music.isPlaying());
		run.quit();
	}

	/**
	 * Waits for the screen, then until its frames have drawn the images of these keys and (if
	 * text) a font page, at most 10 s.
	 */
	private static void assertShows(GameRun run, int screen, boolean text, int... imageKeys) throws Exception
	{
		assertTrue(run.screens.toString(), run.waitForScreen(screen, 30000));
		// Cleared once the screen is reached, so textures drawn on the previous screen cannot
		// satisfy the check.
		ShadowBatchPainter.texturesDrawn.clear();
		List<Object> images = new ArrayList<>();
		for (int key : imageKeys)
			images.add(GameRun.texture(key, "images"));
		List<Object> fonts = new ArrayList<>();
		// Any one of the font pages 9100 to 9103 is enough, since a screen's text may not use them
		// all.
		for (int key = 9100; key < 9104; key++)
			fonts.add(GameRun.texture(key, "fonts"));
		long end = System.currentTimeMillis() + 10000;
		while (!(shown(images, text ? fonts : null)) && System.currentTimeMillis() < end)
			run.run(20);
		assertTrue("screen " + screen, shown(images, text ? fonts : null));
	}

	private static boolean shown(List<Object> images, List<Object> fonts)
	{
		// Holding the set's lock makes both checks see one state while the render thread adds to
		// it.
		synchronized (ShadowBatchPainter.texturesDrawn)
		{
			if (!ShadowBatchPainter.texturesDrawn.containsAll(images))
				return false;
			if (fonts == null)
				return true;
			for (Object font : fonts)
			{
				if (ShadowBatchPainter.texturesDrawn.contains(font))
					return true;
			}
			return false;
		}
	}

}
