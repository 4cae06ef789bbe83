package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.CupidGameScreen;
import app.cache.MapSection;
import norrolio.common.logger.LoggerReset;
import platforms.Android.GameRun;

/**
 * The sprite store of the game, started to its main menu and stopped again, so that the store,
 * with the main menu's sprites, serves the test alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SpriteManagerTest
{
	@After
	public void quit() throws Exception
	{
		LoggerReset.deactivate();
	}

	/**
	 * Runs the game to the main menu, screen 2, and quits it, so the store keeps the menu's
	 * sprites and only the test touches it afterwards.
	 */
	private static SpriteManager stoppedGame() throws Exception
	{
		GameRun run = new GameRun(false);
		run.launch();
		// The screen list is the failure message, showing how far the start got.
		assertTrue(run.screens.toString(), run.waitForScreen(2, 30000));
		run.quit();
		assertTrue(run.gameExited());
		return CupidGameScreen.instance.hostView;
	}

	/** The first live sprite of the store that has a layer. */
	private static int liveSprite(SpriteManager sprites)
	{
		// Loops until a sprite with a layer turns up, so the store must hold one.
		int slot = 1;
		while (sprites.getSprite(slot) == null || sprites.getSprite(slot).layer == null)
			slot++;
		return slot;
	}

	@Test
	public void theViewStaysInTheLevelAndAFreedSlotServesTheNextSprite() throws Exception
	{
		SpriteManager sprites = stoppedGame();
		MapSection focus = sprites.getSprite(liveSprite(sprites));
		CupidGameScreen.instance.levelWidth = 2 * 2304000;
		CupidGameScreen.instance.levelHeight = 2 * 1382400;
		// the window starts right of and below the sprite, so the view moves before the level's start
		SpriteManager.viewX = SpriteManager.viewY = 0;
		SpriteManager.focusOffsetX = focus.layer.getX() + 2880;
		SpriteManager.focusOffsetY = focus.layer.getY() + 2880;
		SpriteManager.focusWidth = SpriteManager.focusHeight = 100 * 2880;
		// With true the view is held inside the level and stops at 0; with false it follows the
		// window to 2880 left of and above the level's start.
		sprites.setFocus(focus, true);
		assertEquals(0, SpriteManager.computeViewX());
		assertEquals(0, SpriteManager.computeViewY());
		sprites.setFocus(focus, false);
		assertEquals(-2880, SpriteManager.computeViewX());
		assertEquals(-2880, SpriteManager.computeViewY());
		sprites.setFocus(null, false);

		// a sprite queued for the world scan and removed before the scan's next pass; its slot
		// then serves the next sprite
		int slot = liveSprite(sprites);
		WorldUpdater.getInstance().markDirty(slot);
		sprites.removeSprite(slot);
		sprites.flushRemovals();
		WorldUpdater.getInstance().clearDirty();

		assertNull(sprites.getSprite(slot));
		MapSection next = new MapSection();
		next.codes = new short[0];
		// The freed slot is handed out again to the next sprite added.
		assertEquals(slot, sprites.addSprite(next));
		assertSame(next, sprites.getSprite(slot));
	}
}
