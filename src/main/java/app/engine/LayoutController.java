/*
 * Owns eight touch input slots and a layout object chosen from a data table. setSlot routes touch
 * events to slots by index, and updateScreen steps every slot each frame. SpriteManager calls
 * stopSlots and resetSlots to save and restore the slots' state when pausing and resuming. The
 * layer and center fields are set only by initialize. The public methods that touch slots are
 * synchronized on the controller, so touch delivery and frame updates do not interleave.
 */
package app.engine;

import app.CupidGameScreen;
import app.GameLoop;
import app.cache.GameData;
import app.cache.GameObject;
import app.cache.MapSection;
import app.cache.Scale;
import app.cache.Timed;

import platforms.Android.AnimatedSprite;
import platforms.render.ResourceManager;

public class LayoutController implements Timed
{
	SpriteManager manager;
	CupidGameScreen game;
	private final int minSlot = 2;
	/**
	 * maxSlot is 4, so the constructor builds maxSlot * 2 = 8 slots.
	 */
	private final int maxSlot = minSlot + 2;

	private static LayoutController instance;

	public static LayoutController getInstance()
	{
		return instance;
	}

	public LayoutController(CupidGameScreen game, SpriteManager spriteManager)
	{
		this.manager = spriteManager;
		this.game = game;

		// Each construction replaces the instance that getInstance returns.
		instance = this;
		this.slots = new TouchInput[maxSlot * 2];

		for (int i = 0; i < this.slots.length; i++)
		{
			this.slots[i] = new TouchInput(this, i);
		}
	}

	/**
	 * Linear scan that stops at the first slot whose active target id equals the section's serial.
	 */
	boolean isTargetBlocked(MapSection s)
	{
		boolean present = false;

		for (int i = 0; i < this.slots.length; i++)
		{
			if (this.slots[i].activeTargetId == s.serial)
			{
				present = true;

				break;
			}
		}

		return present;
	}

	private static final int[][] layoutTable = GameData.waveTables[44];

	// Picks the layout whose scaled size is closest to 690.
	private void selectLayout()
	{
		// Row 0 is read before the loop, so the table needs at least one row.
		int[] best = layoutTable[0];
		int bestDiff = Integer.MAX_VALUE;

		for (int k = 0; k < layoutTable.length; k++)
		{
			// Columns 3 and 4 hold width and height. Each scale factor is truncated to int before
			// the multiply, and the product is divided by densityDpi.
			int widthF = Scale.roundToTile(layoutTable[k][3]) * (int)Scale.widthFactor / GameLoop.densityDpi;
			int heightF = Scale.roundToTile(layoutTable[k][4]) * (int)Scale.heightFactor / GameLoop.densityDpi;
			// A row scores by whichever dimension lies nearer 690; the strict comparison below
			// keeps the earliest row on ties.
			int diff = Math.min(Math.abs(690 - widthF), Math.abs(690 - heightF));

			if (diff < bestDiff)
			{
				best = layoutTable[k];
				bestDiff = diff;
			}
		}

		// Both objects come from ResourceManager pools 1 and 0; columns 1 and 2 of the chosen row
		// start the animation.
		AnimatedSprite s = (AnimatedSprite)ResourceManager.obtainPooled(1);
		s.start(best[1], best[2], null);

		this.layer = (GameObject)ResourceManager.obtainPooled(0);
		this.layer.init(s, best[3], best[4], null, false);
		// The centers are half the unscaled size with integer division, so a width of 101 gives
		// 50.
		this.centerX = best[3] / 2;
		this.centerY = best[4] / 2;
	}

	TouchInput[] slots;

	public synchronized void setSlot(int x, int y, int pointerId, int slot)
	{
		// Indices of 8 or more are ignored; a negative index is not checked and throws.
		if (slot < this.slots.length)
		{
			this.slots[slot].onTouch(x, y, pointerId);
		}
	}

	@Override
	public synchronized final void updateScreen(long dt)
	{
		for (int i = 0; i < this.slots.length; i++)
		{
			this.slots[i].update(dt);
		}
	}

	@Override
	public void setPaused(boolean isPaused)
	{}

	@Override
	public boolean isPaused()
	{
		return false;
	}

	public synchronized void initialize()
	{
		// The layout is chosen again on every call, and each call takes new pooled objects.
		selectLayout();

		for (int i = 0; i < this.slots.length; i++)
		{
			this.slots[i].reset();
		}
	}

	int centerX, centerY;

	public final synchronized void stopSlots()
	{
		for (int j = 0; j < this.slots.length; j++)
		{
			this.slots[j].saveState();
		}
	}

	public final synchronized void resetSlots()
	{
		for (int i = 0; i < this.slots.length; i++)
		{
			this.slots[i].restoreState();
		}
	}

	GameObject layer;
	static int[] touchPriorities = GameData.pathTables[25];
}
