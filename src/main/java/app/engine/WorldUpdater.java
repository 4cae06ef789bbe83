/*
 * Each frame, updateScreen walks seven fixed sprite groups. For every live sprite it builds a
 * 16-bit mask of the world and screen edges the sprite's box crosses, and keeps only the bits that
 * were not set on the previous scan. Depending on the group, a newly set bit either queues the
 * sprite for removal through GameBridge (for one group, together with its attached layer and board
 * entries) or moves it back in X. Masks made during a frame sit in currentFlags and are moved into
 * previousFlags at the end of updateScreen, with pooled TimedValue holders released as they are
 * replaced. Sprites queued by markDirty are skipped by the scan while their layer's drawState
 * differs from SpriteManager.version, and clearDirty measures them outside the scan.
 */
package app.engine;

import app.CupidGameScreen;
import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.GameObject;
import app.cache.IntHashtable;
import app.cache.IntHashtableEnumerator;
import app.cache.MapSection;
import app.cache.PairList;
import app.cache.SessionTimes;
import app.cache.Timed;
import app.cache.Trig;
import app.cache.value.TimedValue;

import platforms.render.ResourceManager;

/**
 * Сканер спрайтов: каждый кадр вычисляет для спрайтов отслеживаемых групп
 * битовую маску выхода за границы мира и экрана и обновляет слои вышедших спрайтов.
 */
public final class WorldUpdater implements Timed {
    /**
     * Assigned by every constructor call, so getInstance returns the most recently created
     * updater, or null before any exists.
     */
    private static WorldUpdater instance;

    /**
     * Masks from the last completed scan, keyed by sprite id. Each TimedValue holds the edge mask
     * in its low 16 bits and that frame's new bits in its high 16 bits, and is the reference for
     * deciding which bits just turned on.
     */
    private final static IntHashtable previousFlags = new IntHashtable(100, 75, 1000);
    /**
     * Ids queued by markDirty, used as a set: the stored value is this updater and only the keys
     * matter. It is emptied by clearDirty and clearCaches, and per id by flushRegion.
     */
    private static final IntHashtable dirtyCache = new IntHashtable(100, 75, 500);
    /**
     * Masks computed during the current frame, in the same packed layout as previousFlags.
     * computeFlags checks it first, so a sprite that belongs to several scanned groups is measured
     * once per frame.
     */
    private final static IntHashtable currentFlags = new IntHashtable(100, 75, 1000);

    public final static Object lock = new Object();
    /**
     * In the mask, bits 8 to 15 test getX/getY against the fixed world limits and bits 0 to 7 test
     * getRawX/getRawY against screenWidth and screenHeight. Each edge has a pair of bits: one is
     * set when part of the box is over the edge and the other when the whole box is past it. For
     * example, bit14/bit10 cover negative world X and bit6/bit2 cover negative screen X.
     */
    private final int bit15 = 0x8000;
    private final int bit14 = 0x4000;
    private final int bit13 = 0x2000;
    private final int bit12 = 0x1000;
    private final int bit11 = 0x0800;
    private final int bit10 = 0x0400;
    private final int bit9 = 0x0200;
    private final int bit8 = 0x0100;
    private final int bit7 = 0x80;
    private final int bit6 = 0x40;
    private final int bit5 = 0x20;
    private final int bit4 = 0x10;
    private final int bit3 = 0x08;
    private final int bit2 = 0x04;
    private final int bit1 = 0x02;
    private final int bit0 = 0x01;

    private SpriteManager store;
    private CupidGameScreen client;

    /**
     * Also publishes this object as the static instance.
     */
    public WorldUpdater(CupidGameScreen client, SpriteManager store) {
        this.store = store;
        this.client = client;
        instance = this;
    }

    /**
     * Returns only the edge bits that became set since this id's previous scan, and stores the
     * full packed mask in currentFlags. With oneTime true, the dirty skip is bypassed, and an id
     * with no history reports no new bits but still records its mask.
     */
    private int computeFlags(int id, boolean oneTime) {
        int regionFlags = 0;
        // A dirty sprite returns 0 while its layer's drawState differs from SpriteManager.version.
        // Nothing is stored, so its previousFlags entry is untouched and the same bits can still
        // count as new once scanning resumes.
        if (dirtyCache.containsKey(id) && !oneTime && store.getSprite(id).layer.drawState != SpriteManager.version) {
            return regionFlags;
        }
        TimedValue regionTimedValue = (TimedValue) currentFlags.get(id);
        if (regionTimedValue != null) {
            // Already measured this frame, so the high half is returned: the new bits from the
            // first call. Later groups see the same answer instead of an empty one, which a second
            // comparison against previousFlags would not give.
            return regionTimedValue.value >>> 16;
        }

        // The box is the layer origin extended by getRangeX and getRangeY, and the same width and
        // height are used for both the world and screen tests.
        GameObject layer = store.getSprite(id).layer;

        int screenX = layer.getRawX();
        int screenY = layer.getRawY();
        int worldX = layer.getX();
        int worldY = layer.getY();
        int width = layer.getRangeX();
        int height = layer.getRangeY();
        int screenWidth = CupidGameScreen.instance.screenWidth;
        int screenHeight = CupidGameScreen.instance.screenHeight;
        int exceededBoundaries = 0;

        // границы мира
        if (worldX < 0) {
            exceededBoundaries |= bit14;
            if (worldX + width < 0)
                exceededBoundaries |= bit10;
        }
        if (worldY < 0) {
            exceededBoundaries |= bit12;
            if (worldY + height < 0)
                exceededBoundaries |= bit8;
        }
        // The positive-side world tests use >=, so a box whose far end lands exactly on the limit
        // already sets bit13 (or bit15 for Y).
        if (worldX + width >= 2304000) {
            exceededBoundaries |= bit13;
            if (worldX >= 2304000)
                exceededBoundaries |= bit9;
        }
        if (worldY + height >= 1382400) {
            exceededBoundaries |= bit15;
            if (worldY >= 1382400)
                exceededBoundaries |= bit11;
        }

        // границы экрана
        if (screenX < 0) {
            // Screen tests mirror the world tests, with 0 and the current screen size as the edges
            // instead of the fixed limits.
            exceededBoundaries |= bit6;
            if (screenX + width < 0)
                exceededBoundaries |= bit2;
        }
        if (screenY < 0) {
            exceededBoundaries |= bit4;
            if (screenY + height < 0)
                exceededBoundaries |= bit0;
        }
        // As with the world limits, reaching screenWidth or screenHeight exactly counts as over.
        if (screenX + width >= screenWidth) {
            exceededBoundaries |= bit5;
            if (screenX >= screenWidth)
                exceededBoundaries |= bit1;
        }
        if (screenY + height >= screenHeight) {
            exceededBoundaries |= bit7;
            if (screenY >= screenHeight)
                exceededBoundaries |= bit3;
        }

        TimedValue previous = (TimedValue) previousFlags.get(id);

        // только биты, которых не было в прошлом кадре
        if (previous != null) {
            // Inverting the previous value masks out bits that were already set; its high half is
            // irrelevant because exceededBoundaries holds only low bits. Example: worldX = -50 and
            // width = 30 give 0x4400 (bit14 and bit10); with a previous mask of 0x4000 the result
            // is 0x0400, so only the full exit is new.
            regionFlags = ((~previous.value) & exceededBoundaries);
        } else if (!oneTime)
            regionFlags = exceededBoundaries;

        // The stored value comes from a shared pool; it is handed to previousFlags at frame end and
        // released back to the pool when replaced or flushed.
        TimedValue current = (TimedValue) ResourceManager.intPool.obtain();
        // The new bits go into the high half. Continuing the example, the stored value is
        // 0x04004400, and a repeat call this frame returns 0x0400.
        exceededBoundaries |= (regionFlags << 16);

        currentFlags.put(id, current.set(exceededBoundaries));
        return regionFlags;
    }

    public static WorldUpdater getInstance() {
        return instance;
    }

    /**
     * Only ids whose sprite and layer both exist are queued. An id stays queued until clearDirty,
     * clearCaches or flushRegion.
     */
    public void markDirty(int id) {
        MapSection si = store.getSprite(id);
        if (si != null && si.layer != null)
            dirtyCache.put(id, this);
    }

    /**
     * Reactions fire only on the frame an edge bit first appears, because computeFlags reports new
     * bits only. A sprite that simply stays over an edge triggers nothing more until the bit
     * clears and sets again.
     */
    @Override
    public void updateScreen(long timeElapsed) {
        int flags = 0;

        // GameData.currentGroup and currentId are shared static state that GameBridge calls may
        // read, so they are set before each call rather than passed.
        GameData.currentGroup = SpriteManager.groups[73];

        // An empty group is skipped entirely. Otherwise, slots 0 to size-1 of data are walked, and
        // -1 marks a free slot.
        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; ++i)
                if (GameData.currentGroup.data[i] != -1) {
                    GameData.currentId = GameData.currentGroup.data[i];

                    // Ids whose sprite is gone from the store are skipped without measuring, so
                    // they get no currentFlags entry this frame and keep their previousFlags
                    // entry.
                    if (this.store.getSprite(GameData.currentId) != null) {
                        try {
                            // Any failure in flag computation is rethrown with the sprite id and
                            // its code values to identify the offending sprite.
                            flags = computeFlags(GameData.currentId, false);
                        } catch (Exception e) {
                            String groups = "";
                            for (int j = 0; j < this.store.getSprite(GameData.currentId).codes.length; j++) {
                                groups += ", " + this.store.getSprite(GameData.currentId).codes[j];
                            }
                            throw new RuntimeException("Position issue - " + GameData.currentId + " groups - " + groups);
                        }

                        // bit8 means the whole box is past the negative world Y edge.
                        if ((flags & bit8) != 0) {
                            GameBridge.queueRemoval(this.store, GameData.currentId, true);
                            // The id is restored after the call in case queueRemoval changed the
                            // shared current id.
                            GameData.currentId = GameData.currentGroup.data[i];
                        }
                    }
                }
        }
        GameData.currentGroup = SpriteManager.groups[37];

        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; ++i)
                if (GameData.currentGroup.data[i] != -1) {
                    GameData.currentId = GameData.currentGroup.data[i];

                    if (this.store.getSprite(GameData.currentId) != null) {
                        try {
                            flags = computeFlags(GameData.currentId, false);
                        } catch (Exception e) {
                            String groups = "";
                            for (int j = 0; j < this.store.getSprite(GameData.currentId).codes.length; j++) {
                                groups += ", " + this.store.getSprite(GameData.currentId).codes[j];
                            }
                            throw new RuntimeException("Position issue - " + GameData.currentId + " groups - " + groups);
                        }

                        // On first crossing the negative world X edge, the sprite is placed at X 0
                        // and its offset is set from Trig values computed with zero arguments.
                        if ((flags & bit14) != 0) {
                            GameData.sprite = this.store.getSprite(GameData.currentId);

                            GameBridge.setX(GameData.sprite, 0);
                            GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(0L, 0L), -((int) Trig.scaleByCos(0L, 0L)));
                            GameData.currentId = GameData.currentGroup.data[i];
                        }
                        // On first reaching the positive X limit, X becomes SessionTimes' full
                        // width minus the sprite's width, subtracted in long and then narrowed to
                        // int. The sprite's X plus its width then equals that full width. If both
                        // bits appear in one frame, this later assignment is the one that remains.
                        if ((flags & bit13) != 0) {
                            GameData.sprite = this.store.getSprite(GameData.currentId);

                            GameBridge.setX(GameData.sprite, (int) ((long) SessionTimes.getFullWidth(CupidGameScreen.instance)
                                    - SessionTimes.getSpriteWidth(this.store, GameData.currentId)));
                            GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(0L, 0L), -((int) Trig.scaleByCos(0L, 0L)));
                            GameData.currentId = GameData.currentGroup.data[i];
                        }
                    }
                }
        }

        GameData.currentGroup = SpriteManager.groups[77];

        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; ++i)
                if (GameData.currentGroup.data[i] != -1) {
                    GameData.currentId = GameData.currentGroup.data[i];

                    if (this.store.getSprite(GameData.currentId) != null) {
                        try {
                            flags = computeFlags(GameData.currentId, false);
                        } catch (Exception e) {
                            String groups = "";
                            for (int j = 0; j < this.store.getSprite(GameData.currentId).codes.length; j++) {
                                groups += ", " + this.store.getSprite(GameData.currentId).codes[j];
                            }
                            throw new RuntimeException("Position issue - " + GameData.currentId + " groups - " + groups);
                        }

                        // Same rule as the first group: only a box wholly past negative world Y is
                        // queued for removal.
                        if ((flags & bit8) != 0) {
                            GameBridge.queueRemoval(this.store, GameData.currentId, true);
                            GameData.currentId = GameData.currentGroup.data[i];
                        }
                    }
                }
        }

        GameData.currentGroup = SpriteManager.groups[78];

        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; ++i)
                if (GameData.currentGroup.data[i] != -1) {
                    GameData.currentId = GameData.currentGroup.data[i];

                    if (this.store.getSprite(GameData.currentId) != null) {
                        try {
                            flags = computeFlags(GameData.currentId, false);
                        } catch (Exception e) {
                            String groups = "";
                            for (int j = 0; j < this.store.getSprite(GameData.currentId).codes.length; j++) {
                                groups += ", " + this.store.getSprite(GameData.currentId).codes[j];
                            }
                            throw new RuntimeException("Position issue - " + GameData.currentId + " groups - " + groups);
                        }

                        // Removal here cascades: every valid entry in the sprite's layerStore
                        // list, then in its boardStore list, is queued before the sprite itself.
                        if ((flags & bit8) != 0) {
                            // The shared scratchId is saved and restored around
                            // updating each attached layer so the caller's value survives.
                            int old = GameData.scratchId;

                            // Assumes every sprite in this group has entries in both layerStore and
                            // boardStore; a missing entry throws here. The lists are locked while
                            // iterated and entries marked invalid are skipped.
                            PairList attached = (PairList) GameData.layerStore.get(GameData.currentId);
                            attached.lock();
                            for (int k = 0; k < attached.size(); k++) {
                                if (!attached.isValid(k))
                                    continue;
                                GameData.scratchId = attached.keyAt(k);
                                GameBridge.queueRemoval(this.store, GameData.scratchId, true);
                            }
                            attached.unlock();
                            GameData.scratchId = old;

                            old = GameData.scratchId;
                            attached = (PairList) GameData.boardStore.get(GameData.currentId);
                            attached.lock();
                            for (int k = 0; k < attached.size(); k++) {
                                if (!attached.isValid(k))
                                    continue;
                                GameData.scratchId = attached.keyAt(k);
                                GameBridge.queueRemoval(this.store, GameData.scratchId, true);
                            }
                            attached.unlock();
                            GameData.scratchId = old;

                            // The sprite is queued last, after everything attached to it, and
                            // currentId is then reloaded from the group slot.
                            GameBridge.queueRemoval(this.store, GameData.currentId, true);
                            GameData.currentId = GameData.currentGroup.data[i];
                        }
                    }
                }
        }

        GameData.currentGroup = SpriteManager.groups[112];

        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; ++i)
                if (GameData.currentGroup.data[i] != -1) {
                    GameData.currentId = GameData.currentGroup.data[i];

                    if (this.store.getSprite(GameData.currentId) != null) {
                        try {
                            flags = computeFlags(GameData.currentId, false);
                        } catch (Exception e) {
                            String groups = "";
                            for (int j = 0; j < this.store.getSprite(GameData.currentId).codes.length; j++) {
                                groups += ", " + this.store.getSprite(GameData.currentId).codes[j];
                            }
                            throw new RuntimeException("Position issue - " + GameData.currentId + " groups - " + groups);
                        }

                        // bit10 needs the whole box past negative world X; a partial crossing does
                        // not remove sprites in this group.
                        if ((flags & bit10) != 0) {
                            GameBridge.queueRemoval(this.store, GameData.currentId, true);
                            GameData.currentId = GameData.currentGroup.data[i];
                        }
                    }
                }
        }

        GameData.currentGroup = SpriteManager.groups[114];

        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; ++i)
                if (GameData.currentGroup.data[i] != -1) {
                    GameData.currentId = GameData.currentGroup.data[i];

                    if (this.store.getSprite(GameData.currentId) != null) {
                        try {
                            flags = computeFlags(GameData.currentId, false);
                        } catch (Exception e) {
                            String groups = "";
                            for (int j = 0; j < this.store.getSprite(GameData.currentId).codes.length; j++) {
                                groups += ", " + this.store.getSprite(GameData.currentId).codes[j];
                            }
                            throw new RuntimeException("Position issue - " + GameData.currentId + " groups - " + groups);
                        }

                        // This group and the next react to a partial crossing of either world X
                        // edge, checking the positive limit first and then negative X.
                        if ((flags & bit13) != 0) {
                            GameBridge.queueRemoval(this.store, GameData.currentId, true);
                            GameData.currentId = GameData.currentGroup.data[i];
                        }
                        if ((flags & bit14) != 0) {
                            GameBridge.queueRemoval(this.store, GameData.currentId, true);
                            GameData.currentId = GameData.currentGroup.data[i];
                        }
                    }
                }
        }

        GameData.currentGroup = SpriteManager.groups[123];
        if (GameData.currentGroup.count != 0) {
            for (int i = 0; i < GameData.currentGroup.size; ++i)
                if (GameData.currentGroup.data[i] != -1) {
                    GameData.currentId = GameData.currentGroup.data[i];

                    if (this.store.getSprite(GameData.currentId) != null) {
                        try {
                            flags = computeFlags(GameData.currentId, false);
                        } catch (Exception e) {
                            String groups = "";
                            for (int j = 0; j < this.store.getSprite(GameData.currentId).codes.length; j++) {
                                groups += ", " + this.store.getSprite(GameData.currentId).codes[j];
                            }
                            throw new RuntimeException("Position issue - " + GameData.currentId + " groups - " + groups);
                        }

                        // Same two tests as the previous group, applied to the sprites of group
                        // 123.
                        if ((flags & bit13) != 0) {
                            GameBridge.queueRemoval(this.store, GameData.currentId, true);
                            GameData.currentId = GameData.currentGroup.data[i];
                        }
                        if ((flags & bit14) != 0) {
                            GameBridge.queueRemoval(this.store, GameData.currentId, true);
                            GameData.currentId = GameData.currentGroup.data[i];
                        }
                    }
                }
        }

        // флаги этого кадра становятся флагами прошлого кадра
        IntHashtableEnumerator keys = currentFlags.keys();
        while (keys.hasMoreElements()) {
            int id = keys.nextKey();
            // Each measured id's holder replaces its previousFlags entry, and the replaced holder
            // goes back to the pool. Ids not measured this frame keep their older previous mask.
            ResourceManager.intPool.release((TimedValue) previousFlags.put(id, currentFlags.get(id)));
        }
        // Emptying the table lets the next frame measure every id afresh instead of returning
        // cached new bits.
        currentFlags.clear();
    }

    /**
     * Pausing has no effect: setPaused ignores its argument and isPaused always returns false.
     */
    @Override
    public void setPaused(boolean paused) {
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    /**
     * Drops a sprite's history so its next scan treats all current bits as new, and returns the
     * held value to the pool. A removed sprite is also dropped from the markDirty queue.
     */
    public void flushRegion(int id) {
        // currentFlags is not touched, so a mask already computed this frame is still moved into
        // previousFlags at the end of updateScreen.
        ResourceManager.intPool.release((TimedValue) previousFlags.remove(id));
        dirtyCache.remove(id);
    }

    /**
     * After this, every sprite has no history, so its next regular scan reports all of its current
     * bits as new. Queued dirty ids are forgotten too.
     */
    public final void clearCaches() {
        previousFlags.clear();
        currentFlags.clear();
        dirtyCache.clear();
    }

    /**
     * Measures each queued id with oneTime set, then empties the queue, so those ids are scanned
     * normally from the next frame.
     */
    public void clearDirty() {
        IntHashtableEnumerator keys = dirtyCache.keys();
        while (keys.hasMoreElements()) {
            int dirtyId = keys.nextKey();
            // The return value is ignored. What matters is the mask left in currentFlags: the next
            // updateScreen returns its cached new bits for these ids and then moves it into
            // previousFlags.
            computeFlags(dirtyId, true);
        }
        dirtyCache.clear();
    }
}
