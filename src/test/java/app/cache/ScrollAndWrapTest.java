package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.GameLoop;
import app.cache.value.DrawPoolItem;
import norrolio.common.logger.LoggerReset;

/** The scene's tile layer scrolling and the text wrap cache, on the game's own assets. */
@RunWith(RobolectricTestRunner.class)
public class ScrollAndWrapTest
{
	@After
	public void stopLogger() throws Exception
	{
		LoggerReset.deactivate();
	}

	@Test
	public void aJumpPastTheWholeGridRedrawsEveryCell()
	{
		GameLoop.viewWidth = 800;
		GameLoop.viewHeight = 480;
		// Scale must match the view before the grid is created.
		Scale.recomputeScale();
		// Tiles id 0: one row of 9 columns, each column its own tile.
		TileMapView grid = WrappingGrid.create(0);
		// 10 columns is more than the 9 the grid holds, so no cell from before the shift can be
		// reused.
		grid.shift(10, 0);
		for (int x = 0; x < grid.getColumns(); x++)
			assertEquals(grid.getTileAt(grid.tileX + x, grid.tileY), grid.getPixel(x, 0));
	}

	@Test
	public void textWithCrlfIsWrappedOnceAndKept()
	{
		// The cache must be set up before the first wrap.
		LineBreaker.init();
		DrawPoolItem text = new DrawPoolItem().append("Ready\r\nGo");
		// 2304000 = 800 × 2880: the view's full width in units.
		PooledItem first = LineBreaker.wrap((short) 0, text, 2304000, true, true);
		PooledItem again = LineBreaker.wrap((short) 0, text, 2304000, true, true);
		// The second call returns the cached object instead of wrapping again.
		assertSame(first, again);
		assertEquals(2, first.items.size());
		// CRLF is kept as a single "\n", giving the two lines counted above.
		assertEquals("Ready\nGo", first.pendingRecord.toString());
	}
}
