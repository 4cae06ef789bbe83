package app.cache;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import app.GameLoop;

/** Orientation, pixel snapping and path movement of a game object, on an 800x480 view. */
public class GameObjectTest
{
	@BeforeClass
	public static void view()
	{
		// SpriteManager, which GameObject stamps, reads table 26 when it loads.
		GameData.pathTables = new int[27][];
		// The 800x480 view every test here works on.
		GameLoop.viewWidth = 800;
		GameLoop.viewHeight = 480;
		Scale.recomputeScale();
	}

	@Test
	public void mirroringTwiceGivesTheFirstOrientation()
	{
		// Covers all eight orientations.
		for (int transform = 0; transform < 8; transform++)
			assertEquals(transform, GameObject.mirrorTransform(GameObject.mirrorTransform(transform)));
	}

	@Test
	public void rateSnapsToTheNearestPixel()
	{
		// 2880 units make a pixel; x = 1000 lies 1000 units past a pixel edge.
		GameObject o = new GameObject();
		// 1000 is less than half of 2880, so the nearest pixel edge is at 0.
		o.onPosition(1000, 0);
		// A rate of −1000 moves the object back the 1000 units to that edge.
		assertEquals(-1000, o.rateX);
	}

	@Test
	public void pausedObjectStaysOnItsPath()
	{
		GameObject o = new GameObject();
		o.init(2880, 2880, null, false);
		o.setPath(new int[] { 0, 0, 0, 0, -1, 288000, 0, 28800, 0, -1 }, 1000000, 0, false);
		// One step moves 28800 units, which is 10 pixels.
		o.updateScreen(1000);
		assertEquals(28800, o.getX());
		o.setPaused(true);
		// A paused step leaves x where it was.
		o.updateScreen(1000);
		assertEquals(28800, o.getX());
		o.setPaused(false);
		o.updateScreen(1000);
		// Resuming continues from 28800, not from the path's start.
		assertEquals(57600, o.getX());
	}
}
