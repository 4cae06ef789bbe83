/*
 * Keeps every live map section in a slot table, draws them in depth order, steps them each frame
 * and moves the shared viewport to follow a focus sprite. Slot 0 holds the tile map layer.
 * addSprite hands out the other slots and reuses freed indices. removeSprite releases a slot: it
 * unhooks the sprite from the paint lists, the active animation list, the per-code groups and
 * several engine services, then recycles its pooled parts. flushRemovals and processDirty handle
 * the queued removals and dirty marks. updateScreen applies pause and resume requests set through
 * state before it updates the sprites and animations.
 */
package app.engine;

import app.CupidGameScreen;
import app.GameLoop;
import app.SceneController;
import app.cache.GameData;
import app.cache.GameObject;
import app.cache.IntHashtable;
import app.cache.IntList;
import app.cache.MapSection;
import app.cache.ObjectLayer;
import app.cache.TileMapView;
import app.cache.Timed;
import app.cache.value.TimedValue;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import platforms.Android.CanvasGraphics;
import platforms.Android.GLContext;
import platforms.render.ResourceManager;

public final class SpriteManager implements Timed
{
	private SpriteManager()
	{
		this.paintList = new Vector();
		this.overlayList = new Vector();
		this.activeSlots = new IntList();
		this.spriteSlots = new Vector();
		this.freeIndices = new IntList(256);
		this.removeQueue = new IntList(128);
		this.dirtyIndices = new IntList(128);

		this.selfRef = this;

		for (int i = 0; i < groups.length; i++)
		{
			// Every group starts as an empty list, though addSprite still creates one if an entry
			// is null.
			groups[i] = new IntList(32);
		}

		addedThisFrame = new IntHashtable();
		// A daemon Timer, so its thread does not keep the process alive.
		this.setTimer(new Timer(true));
		this.clear();

		groupRefCounts = new int[groups.length];
	}

	/**
	 * Bumped on every change of viewX or viewY, so readers can tell the view has moved.
	 */
	public static int version = 0;
	public static int viewX = 0;
	public static int viewY = 0;

	/**
	 * Always returns false; when the value changed and immediate is set, sprites are refreshed at
	 * once.
	 */
	private boolean setViewX(int viewX, boolean immediate)
	{
		if (viewX != SpriteManager.viewX)
		{
			SpriteManager.viewX = viewX;
			version++;

			if (immediate)
			{
				this.refreshSprites();
			}
		}

		return false;
	}

	public static SpriteManager getInstance()
	{
		if (instance == null)
		{
			instance = new SpriteManager();
		}

		return instance;
	}

	private boolean setViewY(int viewY, boolean immediate)
	{
		if (SpriteManager.viewY != viewY)
		{
			SpriteManager.viewY = viewY;
			version++;

			if (immediate)
			{
				this.refreshSprites();
			}
		}

		return false;
	}

	/**
	 * With no focus sprite, returns viewX unchanged; otherwise shifts the view just enough to
	 * bring the focus sprite's horizontal extent back inside the focus window.
	 */
	public static int computeViewX()
	{
		if (focusSprite == null)
		{
			return SpriteManager.viewX;
		}
		else
		{
			CupidGameScreen level = CupidGameScreen.instance;
			GameObject layer = focusSprite.layer;
			int spriteStart = layer.getX();
			int spriteEnd = layer.getX() + layer.getRangeX();
			int windowStart = SpriteManager.viewX + focusOffsetX;
			int windowEnd = SpriteManager.viewX + focusOffsetX + focusWidth;
			int nViewX = SpriteManager.viewX;

			// Example: viewX 1000, focusOffsetX 200 and focusWidth 500 give a window of 1200 to
			// 1700; a sprite starting at 1100 yields 1100 - 200 = 900.
			if (spriteStart < windowStart)
			{
				nViewX = spriteStart - focusOffsetX;
			}
			else if (spriteEnd > windowEnd)
			{
				nViewX = spriteEnd - focusOffsetX - focusWidth;
			}

			// keep the view inside the level unless clamping is off
			if (focusClamp && level.levelWidth >= 2304000)
			{
				// Example: levelWidth 3000000 and nViewX 800000 sum to 3104000, past the width, so
				// nViewX becomes 696000. Because levelWidth is at least 2304000 here, this bound
				// is never negative.
				if (nViewX + 2304000 > level.levelWidth)
				{
					nViewX = level.levelWidth - 2304000;
				}

				if (nViewX < 0)
				{
					nViewX = 0;
				}
			}

			return nViewX;
		}
	}

	/**
	 * Mirrors computeViewX on the vertical axis, with 1382400 as both the clamp threshold and the
	 * span.
	 */
	public static int computeViewY()
	{
		if (focusSprite == null)
		{
			return SpriteManager.viewY;
		}
		else
		{
			CupidGameScreen level = CupidGameScreen.instance;
			GameObject layer = focusSprite.layer;
			int spriteStart = layer.getY();
			int spriteEnd = layer.getY() + layer.getRangeY();
			int windowStart = SpriteManager.viewY + focusOffsetY;
			int windowEnd = SpriteManager.viewY + focusOffsetY + focusHeight;
			int nViewY = SpriteManager.viewY;

			if (spriteStart < windowStart)
			{
				nViewY = spriteStart - focusOffsetY;
			}
			else if (spriteEnd > windowEnd)
			{
				nViewY = spriteEnd - focusOffsetY - focusHeight;
			}

			if (focusClamp && level.levelHeight >= 1382400)
			{
				if (nViewY + 1382400 > level.levelHeight)
				{
					nViewY = level.levelHeight - 1382400;
				}

				if (nViewY < 0)
				{
					nViewY = 0;
				}
			}

			return nViewY;
		}
	}

	private static SpriteManager instance = null;
	/**
	 * Indexed by sprite code; each list holds the slots of sprites carrying that code, for codes
	 * whose flags have bit 0x2.
	 */
	public static IntList[] groups = new IntList[174];

	// Inserts the sprite so that the vector stays ordered by depth.
	private static final void insertSorted(Vector list, MapSection sprite)
	{
		// Empty lists and sprites of depth Integer.MAX_VALUE are appended without a search.
		if (list.size() == 0 || sprite.layer.getDepth() == Integer.MAX_VALUE)
		{
			list.addElement(sprite);

			return;
		}

		int start = 0;
		int end = list.size();
		int idx = 0;
		int depth = sprite.layer.getDepth();

		if (depth < ((MapSection) list.elementAt(0)).layer.getDepth())
		{
			list.insertElementAt(sprite, 0);

			return;
		}

		// A depth equal to the last one goes to the end, so sprites of equal depth keep the order
		// they were added in.
		if (depth >= ((MapSection) list.elementAt(list.size() - 1)).layer.getDepth())
		{
			list.addElement(sprite);

			return;
		}

		int probeDepth = 0;

		// Example: depths 1, 3, 3, 5 and a new depth 3: idx 2 matches, the next entry is 5, so the
		// loop stops and the sprite goes in at 3, giving 1, 3, 3, 3, 5.
		while (start < end)
		{
			idx = (start + end) / 2;
			probeDepth = ((MapSection) list.elementAt(idx)).layer.getDepth();

			if (depth < probeDepth)
			{
				end = idx;
			}
			else if (depth > probeDepth)
			{
				start = idx + 1;
			}
			else
			{
				// On an exact depth match, keep searching right until the next entry differs, so
				// the sprite lands after every equal one. idx + 1 is in range here because the
				// last element is known to be deeper than depth.
				if (depth != ((MapSection) list.elementAt(idx + 1)).layer.getDepth())
				{
					break;
				}
				else
				{
					start = idx + 1;
				}
			}
		}

		// The loop ends with idx on the last probe; insert after it when depth is not shallower,
		// otherwise before it.
		if (depth >= probeDepth)
		{
			list.insertElementAt(sprite, idx + 1);
		}
		else
		{
			list.insertElementAt(sprite, idx);
		}
	}

	/**
	 * insertSorted keeps both lists in ascending depth; paintAll draws paintList first and
	 * overlayList over it.
	 */
	public Vector paintList;
	public Vector overlayList;

	private static final void paintList(CanvasGraphics g, Vector vec)
	{
		int count = vec.size();

		// Drawn in list order, so entries of greater depth are drawn later and land on top.
		for (int i = 0; i < count; i++)
		{
			((MapSection) vec.elementAt(i)).layer.handleHit(g);
		}
	}

	public void paintAll(CanvasGraphics g, int color)
	{
		// The background colour is filled only when there is no layer or the layer reports
		// isSmooth.
		if (this.layer == null || this.layer.isSmooth())
		{
			g.setColor(color);
			g.fillRect(0, 0, GameLoop.viewWidth, GameLoop.viewHeight);
		}

		if (this.layer != null)
		{
			this.layer.getCanvas().draw(g);
		}

		paintList(g, this.paintList);
		paintList(g, this.overlayList);
		// Flushes the shared GL batch once, after both lists are drawn.
		GLContext.batch.flush();
	}

	@Override
	public void updateScreen(long dt)
	{
		if (this.dirty)
		{
			this.dirty = false;
		}

		// State 2 is a pause request: every slot is paused and state returns to 1. Only the first
		// pause since the last resume saves the current level and stops the touch slots;
		// pauseDepth counts repeated requests.
		if (state == 2)
		{
			pauseSprites(true);

			if (pauseDepth == 0)
			{
				savedLevel = CupidGameScreen.instance.currentLevel;
				LayoutController.getInstance().stopSlots();
			}

			pauseDepth++;

			if (pausedSprites != null)
			{
				Enumeration en = pausedSprites.elements();

				while (en.hasMoreElements())
				{
					((MapSection) en.nextElement()).setPaused(false);
				}

				pausedSprites = null;
			}

			EventScheduler.getInstance().collectFinished();

			state = 1;
		}
		else if (state == 4)
		{
			// State 4 resumes: the sprites are unpaused, the saved level is put back, the pause
			// count is reset and the touch slots are restored.
			pauseSprites(false);
			EventScheduler.getInstance().rescheduleFinished();
			CupidGameScreen.instance.currentLevel = savedLevel;
			this.pauseDepth = 0;
			state = 1;
			LayoutController.getInstance().resetSlots();
		}

		// Cleared at the start of each update, so it then holds the slots added since, including
		// any added during the sprite updates below.
		addedThisFrame.clear();

		// Per-frame order: update every timed entry, step the active animations, then compact and
		// trim the index lists and every group.
		updateSprites(dt);
		pruneActive(dt);

		this.freeIndices.compact();
		this.freeIndices.trim();
		this.activeSlots.compact();
		this.activeSlots.trim();

		for (int i = 0, c = groups.length; i < c; i++)
		{
			if (groups[i] != null)
			{
				groups[i].compact();
				groups[i].trim();
			}
		}
	}

	public void paint(CanvasGraphics g, int color)
	{
		g.setClip(0, 0, GameLoop.viewWidth, GameLoop.viewHeight);
		paintAll(g, color);
	}

	private Timer timer;

	private void setTimer(Timer t)
	{
		this.timer = t;
	}

	private int lastFocusX, lastFocusY;
	public static MapSection focusSprite = null;
	public static int focusOffsetX = 0;
	public static int focusOffsetY = 0;
	public static int focusWidth = 0;
	public static int focusHeight = 0;
	public static boolean focusClamp = true;
	public static int[] groupRefCounts;

	public int state = 1;
	public boolean dirty = false;

	/**
	 * Returns the slot index that removeSprite, queueRemoval, markDirty and getSprite take.
	 */
	public int addSprite(MapSection sprite)
	{
		int slot;

		// Freed indices are reused last-in first-out; otherwise the table grows by one.
		if (this.freeIndices.count == 0)
		{
			this.spriteSlots.addElement(sprite);
			slot = this.spriteSlots.size() - 1;
		}
		else
		{
			slot = this.freeIndices.data[this.freeIndices.size - 1];
			this.freeIndices.removeAt(this.freeIndices.size - 1);
			this.spriteSlots.setElementAt(sprite, slot);
			// The one-entry cache may still hold whatever this slot held before, so it is reset.
			this.cachedIndex = -1;
		}

		if (sprite.layer != null)
		{
			insertSorted(paintList, sprite);

			// Only sprites whose animation holds more than one entry are stepped each frame by
			// pruneActive.
			if (sprite.layer.animation != null && sprite.layer.animation.getFrameCount() > 1)
			{
				markActive(slot);
			}
		}

		short[] codes = sprite.codes;

		// Codes are walked from last to first. Bit 0x2 of a code's flags adds the slot to that
		// code's group, and bit 0x1 passes the sprite to SceneController.initSprite.
		for (int j = codes.length - 1; j >= 0; j--)
		{
			short code = codes[j];

			if ((spriteFlags[code] & 0x2) != 0)
			{
				if (groups[code] == null)
				{
					groups[code] = new IntList(32);
				}

				// the group is being iterated, so modify a copy
				if (groupRefCounts[code] > 0)
				{
					groups[code] = (IntList) groups[code].clone();
					// Resetting the count means the loop that holds the old list later decrements
					// it to -1, which processDirty clamps back to 0.
					groupRefCounts[code] = 0;
				}

				groups[code].add(slot);
			}

			if ((spriteFlags[code] & 0x1) != 0)
			{
				SceneController.initSprite(code, slot, sprite);
			}
		}

		// Each slot is recorded once per frame; the stored value is only a shared marker.
		if (!addedThisFrame.containsKey(slot))
		{
			addedThisFrame.put(slot, marker);
		}

		return slot;
	}

	/**
	 * Acts only when the current animation has finished. The slot joins or leaves the active list
	 * when the change moves the sprite between a single frame and a frame cycle; an interrupt
	 * always counts as cycling.
	 */
	public void startAnimation(MapSection sprite, int sequence, boolean interrupt, boolean loopBack)
	{
		if (sprite.layer.animation.isFinished())
		{
			boolean hadFrameCycle = sprite.layer.animation.getFrameCount() > 1 || sprite.layer.animation.interrupted;
			boolean hasFrameCycle = true;

			if (interrupt)
			{
				sprite.layer.animation.interrupt(sequence, loopBack);
			}
			else
			{
				sprite.layer.animation.restartAt(sequence);

				if (sprite.layer.animation.getFrameCount() <= 1)
				{
					hasFrameCycle = false;
				}
			}

			// Example: a looping sprite restarted on a one-frame sequence had a cycle and now has
			// none, so its slot is dropped from the active list.
			if (hadFrameCycle && !hasFrameCycle)
			{
				this.activeSlots.remove(indexOfSprite(sprite));
			}
			else if (!hadFrameCycle && hasFrameCycle)
			{
				markActive(indexOfSprite(sprite));
			}
		}
	}

	public void moveBetweenLists(MapSection sprite, boolean toOverlay)
	{
		if (toOverlay)
		{
			// Removing from both lists first means a sprite moved either way is not left in the
			// other list.
			this.paintList.removeElement(sprite);
			this.overlayList.removeElement(sprite);

			insertSorted(this.overlayList, sprite);
		}
		else
		{
			this.overlayList.removeElement(sprite);
			this.paintList.removeElement(sprite);

			insertSorted(this.paintList, sprite);
		}
	}

	public void setLevel(TileMapView layer)
	{
		setLayer(layer);
	}

	/**
	 * Flushes the old layer and puts the new one in the reserved slot 0, where pauseSprites and
	 * updateSprites reach it.
	 */
	public void setLayer(TileMapView layer)
	{
		if (this.layer != null)
		{
			this.layer.flush();
		}

		this.layer = layer;
		this.spriteSlots.setElementAt(this.layer, 0);
	}

	public void pauseSprites(boolean paused)
	{
		// Covers every non-null slot, including the layer in slot 0.
		Enumeration it = spriteSlots.elements();

		while (it.hasMoreElements())
		{
			Timed t = (Timed) it.nextElement();

			if (t != null)
			{
				t.setPaused(paused);
			}
		}
	}

	private int pauseDepth = 0;
	private int savedLevel;

	private Vector pausedSprites = null;

	@Override
	public void setPaused(boolean value)
	{}

	@Override
	public boolean isPaused()
	{
		return false;
	}

	public boolean processingDirty = false;

	public void updateSprites(long ts)
	{
		// The count is read once, so a sprite added during this loop is first updated next frame;
		// a removed sprite leaves null and is skipped.
		int count = this.spriteSlots.size();

		for (int i = 0; i < count; i++)
		{
			Timed t = (Timed) this.spriteSlots.elementAt(i);

			if (t != null && !t.isPaused())
			{
				t.updateScreen(ts);
			}
		}
	}

	private void markActive(int i)
	{
		this.activeSlots.add(i);
	}

	public void pruneActive(long ts)
	{
		// Entries of -1 are skipped. Only unpaused sprites are stepped, and a paused sprite stays
		// in the list.
		int count = this.activeSlots.size;
		MapSection mapSprite;

		for (int i = 0; i < count; i++)
		{
			if (this.activeSlots.data[i] != -1)
			{
				mapSprite = getSprite(this.activeSlots.data[i]);

				// A sprite whose animation reports no further update is dropped from the active
				// list.
				if (mapSprite != null && !mapSprite.isPaused() && !mapSprite.layer.animation.update(ts))
				{
					this.activeSlots.remove(this.activeSlots.data[i]);
				}
			}
		}
	}

	public void clear()
	{
		if (this.layer != null)
		{
			this.layer.flush();
			this.layer = null;
		}

		// Each sprite goes through removeSprite, so its groups, services and pooled parts are
		// released before the tables are emptied and slot 0 is reserved again.
		for (int i = 1; i < this.spriteSlots.size(); i++)
		{
			if (this.spriteSlots.elementAt(i) != null)
			{
				this.removeSprite(i);
			}
		}

		this.spriteSlots.removeAllElements();
		this.freeIndices.clear();
		this.activeSlots.clear();
		this.removeQueue.clear();

		this.spriteSlots.addElement(null); // reserve slot for layer

		this.cachedSprite = null;
		this.cachedIndex = -1;
	}

	private int offsetX = 0;
	private int offsetY = 0;

	public void setFocus(MapSection sprite, boolean clamp)
	{
		focusSprite = sprite;
		focusClamp = clamp;
		// MAX_VALUE forces the next followFocus to see a move and recompute the view.
		lastFocusX = Integer.MAX_VALUE;
		lastFocusY = Integer.MAX_VALUE;
	}

	public final ObjectLayer getSpriteLayer(int serial)
	{
		MapSection sprite = getSprite(serial);

		// For an empty or out-of-range slot getSprite returns null, and reading overlay then
		// throws.
		return sprite.overlay;
	}

	public void scrollViewport(int offsetX, int offsetY)
	{
		// setViewX always returns false, so both axes are set and the sprites are refreshed once
		// at the end.
		if (!setViewX(offsetX, false))
		{
			if (setViewY(offsetY, false)) {}
		}

		refreshSprites();
	}

	public void scrollToX(int x)
	{
		setViewX(x, true);
	}

	public void scrollToY(int y)
	{
		setViewY(y, true);
	}

	private int cachedIndex = -1;
	private MapSection cachedSprite = null;

	public MapSection objectAt(int slot)
	{
		return getSprite(slot);
	}

	/**
	 * One-entry cache; any code that replaces or clears a slot must reset cachedIndex, as clear,
	 * flushRemovals and addSprite do.
	 */
	public MapSection getSprite(int slot)
	{
		if (slot == this.cachedIndex)
		{
			return this.cachedSprite;
		}

		// Slots past the end return null without touching the cache.
		if (this.spriteSlots.size() <= slot)
		{
			return null;
		}

		this.cachedIndex = slot;
		this.cachedSprite = (MapSection) this.spriteSlots.elementAt(slot);

		return this.cachedSprite;
	}

	public static final int spriteFlags[] = GameData.pathTables[26];

	public static IntHashtable addedThisFrame;

	private static Object marker = new Object();
	private IntList activeSlots;
	private Vector spriteSlots;
	private IntList freeIndices;
	private IntList removeQueue;
	private IntList dirtyIndices;
	private TileMapView layer = null;
	private SpriteManager selfRef;

	public void queueRemoval(int serial)
	{
		// Once the queue starts with Integer.MAX_VALUE, the whole table is already due to be
		// cleared and nothing more is added; otherwise each serial is queued once.
		if (this.removeQueue.count == 0 || (this.removeQueue.data[0] != Integer.MAX_VALUE && !this.removeQueue.contains(serial)))
		{
			this.removeQueue.add(serial);
		}
	}

	public void removeSprite(int serial)
	{
		MapSection sprite = getSprite(serial);

		// Throws IllegalArgumentException when getSprite finds no sprite for the slot.
		if (sprite == null)
		{
			throw new IllegalArgumentException("element does not exist in sprite vector");
		}

		this.overlayList.removeElement(sprite);
		this.paintList.removeElement(sprite);

		if (sprite.layer != null && sprite.layer.animation != null)
		{
			this.activeSlots.remove(serial);
		}

		if (focusSprite == sprite)
		{
			setFocus(null, false);
		}

		this.spriteSlots.setElementAt(null, serial);
		// The next addSprite can reuse this slot, and any events scheduled for it are cancelled.
		this.freeIndices.add(serial);

		EventScheduler.getInstance().cancelByType(serial);

		short[] codes = sprite.codes;

		if (codes != null)
		{
			// Conflict removal and region flushing run at most once per sprite however many codes
			// qualify; the region is flushed whenever the sprite has at least one code.
			boolean conflictFlagged = false, regionFlushed = false;

			for (int i = codes.length - 1; i >= 0; i--)
			{
				short code = codes[i];

				if ((spriteFlags[code] & 0x2) != 0)
				{
					if (groups[codes[i]] == null)
					{
						throw new RuntimeException("Group " + codes[i] + " doesn't exist although it should!");
					}

					// The same copy-on-write as in addSprite, for a group that processDirty is
					// iterating.
					if (groupRefCounts[code] > 0)
					{
						groups[code] = (IntList) groups[code].clone();
						groupRefCounts[code] = 0;
					}

					groups[codes[i]].remove(serial);
				}

				if ((spriteFlags[code] & 0x1) != 0)
				{
					SceneController.clearSprite(code, serial, sprite);
				}

				if (!conflictFlagged && (spriteFlags[code] & 0x10) != 0)
				{
					ConflictResolver.getInstance().removeAffected(serial);
					conflictFlagged = true;
				}

				if (!regionFlushed)
				{
					if ((spriteFlags[code] & 0x40) == 0) {}

					WorldUpdater.getInstance().flushRegion(serial);
					regionFlushed = true;
				}

				// For codes whose flags have bit 0x20, code 78 is dropped from both the primary
				// and secondary trackers and code 167 from the tertiary one.
				if ((spriteFlags[code] & 0x20) != 0)
				{
					if (code == 78)
					{
						SpriteTrackers.primary.discard(serial);
					}

					if (code == 78)
					{
						SpriteTrackers.secondary.discard(serial);
					}

					if (code == 167)
					{
						SpriteTrackers.tertiary.discard(serial);
					}
				}
			}
		}

		if (sprite.layer != null)
		{
			sprite.layer.disposeAnimation();
		}

		// Recycling resets the pooled objects (layer, codes, overlay, animation), so it comes
		// only after everything above has read them.
		if (sprite.layer != null)
		{
			if (sprite.layer.animation != null)
			{
				ResourceManager.recycle(sprite.layer.animation, 1);
			}

			ResourceManager.recycle(sprite.layer, 0);
		}

		if (sprite.overlay != null)
		{
			ResourceManager.recycle(sprite.overlay, 3);
		}

		ResourceManager.recycle(sprite, 2);
	}

	public void setOffsetX(int offsetX)
	{
		this.offsetX = offsetX;
	}

	public void setOffsetY(int offsetY)
	{
		this.offsetY = offsetY;
	}

	public void refreshSprites()
	{
		int count = this.spriteSlots.size();

		// The tile layer always moves. Other sprites move only when a focus sprite exists, and the
		// focus sprite itself is left to followFocus.
		if (this.layer != null)
		{
			this.layer.onMove(0, 0);
		}

		for (int i = 0; i < count; i++)
		{
			Timed mapSprite = (Timed) this.spriteSlots.elementAt(i);

			if (mapSprite != null)
			{
				if (mapSprite != focusSprite && focusSprite != null)
				{
					if (mapSprite instanceof MapSection)
					{
						if (((MapSection) mapSprite).layer != null)
						{
							((MapSection) mapSprite).layer.onMove(0, 0);
						}
					}
				}
			}
		}
	}

	public int indexOfSprite(MapSection sprite)
	{
		// Linear search; returns -1 when the sprite is not in the table.
		return this.spriteSlots.indexOf(sprite);
	}

	public void markDirty(int serial)
	{
		// Each slot is queued once.
		if (!this.dirtyIndices.contains(serial))
		{
			this.dirtyIndices.add(serial);
		}
	}

	public void processDirty()
	{
		this.processingDirty = true;

		// The first pass marks every queued sprite dirty before any code is handled, so each
		// handler sees all of them flagged.
		for (int i = 0; i < this.dirtyIndices.size; i++)
		{
			if (this.dirtyIndices.data[i] != -1)
			{
				getSprite(this.dirtyIndices.data[i]).dirty = true;
			}
		}

		// GameData.currentId is used as the current sprite index during handling and is
		// restored at the end.
		int realIndex = GameData.currentId;

		for (int i = 0; i < this.dirtyIndices.size; i++)
		{
			if (this.dirtyIndices.data[i] != -1)
			{
				if (this.dirtyIndices.data[i] != -1)
				{
					int index = this.dirtyIndices.data[i];
					MapSection sprite = getSprite(index);
					sprite.dirty = true;

					for (int j = sprite.codes.length - 1; j >= 0; j--)
					{
						GameData.currentId = index;
						GameData.sprite = sprite;
					}

					for (int j = sprite.codes.length - 1; j >= 0; j--)
					{
						GameData.sprite = sprite;
						GameData.currentId = index;
						short code = sprite.codes[j];

						// Only codes whose flags have bit 0x8 are handled here.
						if ((spriteFlags[code] & 0x8) != 0)
						{
							switch (code)
							{
								case 85:
									// Code 85: when the current sprite's scene value is 0, timings
									// 13 and 14 become 0 and 2880.
									if (((TimedValue) GameData.sceneStore.get(GameData.currentId)).value == 0L)
									{
										GameData.timings[13] = 0;
										GameData.timings[14] = 2880;
									}

									break;

								case 122:
									IntList members = groups[63];

									// While the count is raised, addSprite and removeSprite copy
									// the list instead of changing it mid-loop. Each unpaused
									// member of group 63 gets a new value of 2880 in effectStore,
									// and the replaced value goes back to the pool.
									groupRefCounts[63]++;

									for (int k = 0; k < members.size; k++)
									{
										if (members.data[k] != -1 && !this.selfRef.getSprite(members.data[k]).isPaused())
										{
											GameData.scratchId = members.data[k];
											ResourceManager.intPool.release((TimedValue) GameData.effectStore.put(
													GameData.scratchId,
													ResourceManager.obtainIntItem().withValue(2880)));
										}
									}

									groupRefCounts[63]--;

									// addSprite or removeSprite may have reset the count to 0
									// while copying, so the decrement can reach -1.
									if (groupRefCounts[63] < 0)
									{
										groupRefCounts[63] = 0;
									}

									break;

								// Code 167: each unpaused member of its own group gets an effect
								// of the current sprite's effect value plus 2880; a value of 120
								// gives 3000.
								case 167:
									members = groups[167];

									groupRefCounts[167]++;

									for (int k = 0; k < members.size; k++)
									{
										if (members.data[k] != -1 && !this.selfRef.getSprite(members.data[k]).isPaused())
										{
											GameData.scratchId = members.data[k];
											Effects.applyEffect(GameData.scratchId,
													(int) (((TimedValue) GameData.effectStore.get(GameData.currentId)).value + 2880L));
										}
									}

									groupRefCounts[167]--;

									if (groupRefCounts[167] < 0)
									{
										groupRefCounts[167] = 0;
									}

									break;

								default:
									break;
							}
						}
					}
				}
			}
		}

		GameData.currentId = realIndex;
		this.dirtyIndices.clear();

		this.processingDirty = false;
	}

	public void flushRemovals()
	{
		if (this.removeQueue.count > 0)
		{
			// MAX_VALUE as first entry requests removal of everything
			if (this.removeQueue.data[0] != Integer.MAX_VALUE)
			{
				for (int i = 0; i < this.removeQueue.size; i++)
				{
					// Entries of -1 are skipped.
					if (this.removeQueue.data[i] != -1)
					{
						removeSprite(this.removeQueue.data[i]);
					}
				}
			}
			else
			{
				clear();
			}
		}

		this.removeQueue.clear();

		// removeSprite leaves the cache alone, so it is reset here once the batch is done.
		this.cachedSprite = null;
		this.cachedIndex = -1;
	}

	public void clearDirty()
	{
		this.dirtyIndices.clear();
	}

	public boolean holdsSerial(int index, int serial)
	{
		MapSection sprite = (MapSection) this.spriteSlots.elementAt(index);

		// True only when the slot holds a sprite whose serial field equals serial; an index past
		// the table throws.
		return sprite != null ? sprite.serial == serial : false;
	}

	// Moves the view when the focused sprite has changed its position.
	public void followFocus()
	{
		if (focusSprite != null)
		{
			// Nothing happens until the focus sprite's position differs from the last one seen.
			if (this.lastFocusX != focusSprite.layer.getX() || this.lastFocusY != focusSprite.layer.getY())
			{
				this.lastFocusX = focusSprite.layer.getX();
				this.lastFocusY = focusSprite.layer.getY();
				int newViewX = computeViewX();
				int newViewY = computeViewY();

				if (viewX != newViewX || viewY != newViewY)
				{
					scrollViewport(newViewX, newViewY);
				}

				// The focus sprite is moved after the view has changed.
				focusSprite.layer.onMove(0, 0);
			}
		}
		else
		{
			// Without a focus sprite the stored offsets are reset to 0.
			setOffsetX(0);
			setOffsetY(0);
		}
	}
}
