/*
 * Paints screen widgets on an 800x480 view through a Font subclass that records each string and
 * its y instead of drawing, then checks the recorded positions. setUp fixes the view size and
 * rescales before each test, so widths and line heights come from the same scale. tearDown resets
 * the remote logger's static state. Tests read positions through Font.top, which takes the last
 * recording of a text, so a later paint of the same string wins.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.GameLoop;
import app.cache.Scale;
import app.cache.value.DrawPoolItem;
import norrolio.common.logger.LoggerReset;
import platforms.Android.CanvasGraphics;
import platforms.Android.SurfaceRenderer;
import platforms.render.TextRenderer;

/**
 * The widgets of the screens on an 800x480 view, painted with the game's font 0, whose text is
 * recorded (text and top) instead of drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScreensTest
{
	/**
	 * Long enough to wrap within the 396-pixel width the marquee test measures against.
	 */
	private static final String LONG = "Help cupid hit the hearts and bring the two lovers together, and then help him again";

	private CanvasGraphics canvas;
	private Font font;

	static class Font extends TextRenderer
	{
		/**
		 * Parallel lists: entry i of texts and entry i of tops come from the same draw call.
		 */
		final List<String> texts = new ArrayList<>();
		final List<Integer> tops = new ArrayList<>();

		Font()
		{
			super((short) 0);
		}

		@Override
		public void drawAligned(CanvasGraphics g, DrawPoolItem chars, int x, int y, int width, int height, int align, boolean fresh, boolean defer)
		{
			texts.add(chars.toString());
			tops.add(y);
		}

		@Override
		public void drawSegment(CanvasGraphics g, DrawPoolItem chars, app.cache.Segment range, int x, int y, boolean fresh)
		{
			// Records the whole chars item, not just the range, at the segment's y.
			drawAligned(g, chars, x, y, 0, 0, 0, fresh, fresh);
		}

		int top(String text)
		{
			// lastIndexOf makes the latest paint of a text count; a text never drawn gives index
			// -1, and get then throws.
			return tops.get(texts.lastIndexOf(text));
		}
	}

	@Before
	public void setUp()
	{
		GameLoop.viewWidth = 800;
		GameLoop.viewHeight = 480;
		// Must follow the view size so the scale is derived from 800x480.
		Scale.recomputeScale();
		canvas = SurfaceRenderer.getInstance();
		font = new Font();
	}

	@After
	public void tearDown() throws Exception
	{
		LoggerReset.deactivate();
	}

	@Test
	public void highScoreRowsShowTheirNames()
	{
		HighScoreScreen table = new HighScoreScreen(0, 0, 800, 480, null, font);
		table.names[0] = "BOB";
		table.names[1] = "ANN";
		table.paint(canvas);
		assertTrue(font.texts.toString(), font.texts.contains("BOB") && font.texts.contains("ANN"));
	}

	@Test
	public void marqueeTextStacksWrappedLinesAndTakesEmptyText()
	{
		// An empty text array must paint without throwing; nothing else is checked about it.
		new MarqueeText(0, 0, 800, 480, new String[0], null, font, true).paint(canvas);

		new MarqueeText(0, 0, 400, 480, new String[] { LONG, "next" }, null, font, true).paint(canvas);
		int wrapped = font.measureHeight(new DrawPoolItem().append(LONG), 0, 396);
		assertTrue(wrapped > font.getLineHeight());
		// The second entry starts exactly the wrapped block's height below the first.
		assertEquals(wrapped, font.top("next") - font.top(LONG));
	}

	@Test
	public void marqueeTextDownPagesForwardAndUpBack() throws Exception
	{
		String[] lines = new String[60];
		for (int i = 0; i < lines.length; i++)
			lines[i] = "line " + i;
		MarqueeText text = new MarqueeText(0, 0, 800, 480, lines, null, font, false);
		text.paint(canvas);
		assertEquals(0, font.top("line 0"));
		text.handleKey(0x40);
		text.paint(canvas);
		assertTrue(font.top("line 0") < 0);
		Thread.sleep(400);
		text.handleKey(2);
		text.paint(canvas);
		assertEquals(0, font.top("line 0"));
	}

	@Test
	public void bottomAlignedListStacksItemsByTheirHeight()
	{
		ItemList list = new ItemList(0, 0, 800, 480, 3, 1, 7, null, font);
		ListItem first = new ListItem("first", 2, false, font);
		list.addItem(first);
		list.addItem(new ListItem("second", 2, false, font));
		list.paint(canvas);
		// The gap between stacked items is the first item's height at full width plus a third of a
		// line height, integer-divided.
		assertEquals(first.measureHeight(800) + font.getLineHeight() / 3, font.top("second") - font.top("first"));
	}
}
