package app;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.cache.GameData;
import platforms.Android.GameRun;
import standins.ShadowBatchPainter;

/**
 * The last room (screen 6), from the launcher: level 20 (unlocked by the saved progress) won with
 * a bomb, then Next. The room is drawn with its background (images/9006), its buttons' images
 * (More games 470, Back 300) and text; without the companion app More games shows the companion
 * promotion pop-up (147), whose Cancel closes it, and Back leads to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LastRoomTest
{
	@Test
	public void theLastLevelLeadsToTheLastRoomAndItsButtonsWork() throws Exception
	{
		Hashtable<String, Integer> saved = new Hashtable<>();
		saved.put("LevelReached@1", 19 * 2880);
		saved.put("Bombs@1", 2880);
		// The saved progress must be on file before loadPersistentVariables reads it, and so
		// before launch.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("PersistentVariablesRecord", 0))
		{
			out.write(GameData.encodeVariables(saved));
		}
		GameData.loadPersistentVariables();

		GameRun run = new GameRun(Boolean.getBoolean("verbose"));
		run.launch();
		assertTrue(run.waitForScreen(2, 30000));
		run.tap(101, 350); // Play
		assertTrue(run.waitForScreen(4, 10000));
		run.run(300);
		run.tap(749, 180); // next page
		run.run(300);
		run.tap(656, 253); // level 20
		assertTrue(run.waitForScreen(5, 10000));
		// Both the start event and the live(37) check must hold before the Bomb tap.
		await(run, "level 20", () -> run.events.contains("/custom/Level20/Started") && GameRun.live(37) == 1);
		run.run(300);
		run.tap(217, 39); // Bomb
		await(run, "won", () -> GameRun.live(146) == 1);
		run.tap(322, 336); // Next
		assertTrue(run.screens.toString(), run.waitForScreen(6, 10000));

		// Cleared only now so that textures drawn on earlier screens do not satisfy the check.
		ShadowBatchPainter.texturesDrawn.clear();
		List<Object> images = new ArrayList<>();
		for (int key : new int[] { 9006, 470, 300 })
			images.add(GameRun.texture(key, "images"));
		await(run, "drawn", () -> drawn(images));

		run.tap(714, 407); // More games
		await(run, "companion promotion", () -> run.events.contains("/custom/LastRoom/Here") && GameRun.live(147) == 1);
		run.tap(535, 348); // its Cancel
		// Back is tapped only after the pop-up is gone, so the tap reaches the room.
		await(run, "closed", () -> GameRun.live(147) == 0);
		run.tap(92, 435); // Back
		assertTrue(run.screens.toString(), run.waitForScreen(2, 10000));
		assertTrue(run.events.contains("/custom/LevelSelection/Back"));
		run.quit();
	}

	// The room's images and a font page were drawn
	private static boolean drawn(List<Object> images)
	{
		// Locked because the painter may add to the set while it is read here.
		synchronized (ShadowBatchPainter.texturesDrawn)
		{
			if (!ShadowBatchPainter.texturesDrawn.containsAll(images))
				return false;
			// Any one of the font pages 9100 to 9103 counts as drawn text.
			for (int key = 9100; key < 9104; key++)
			{
				if (ShadowBatchPainter.texturesDrawn.contains(GameRun.texture(key, "fonts")))
					return true;
			}
			return false;
		}
	}

	private static void await(GameRun run, String what, BooleanSupplier condition) throws Exception
	{
		assertTrue(what, run.waitFor(condition, 15000));
	}

}
