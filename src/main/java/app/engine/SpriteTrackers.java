package app.engine;

import app.cache.IntList;

/**
 * Sets of sprite slots the rules keep track of: primary holds the live targets of the level,
 * secondary the targets held by a lock, tertiary the code-167 items. SpriteManager.removeSprite
 * discards a removed sprite from the sets of its codes (flag 0x20).
 */
public final class SpriteTrackers {
    /**
     * Three shared sets; the private constructor allows no others.
     */
    public static final SpriteTrackers primary = new SpriteTrackers();
    public static final SpriteTrackers secondary = new SpriteTrackers();
    public static final SpriteTrackers tertiary = new SpriteTrackers();

    private final IntList slots = new IntList(32);

    private SpriteTrackers() {
    }

    /**
     * Duplicates are ignored, so size counts distinct slots.
     */
    final void track(int slot) {
        if (!this.slots.contains(slot)) {
            this.slots.add(slot);
        }
    }

    public void discard(int slot) {
        this.slots.remove(slot);
    }

    final boolean contains(int slot) {
        return this.slots.contains(slot);
    }

    final int size() {
        return this.slots.count;
    }

    final void clear() {
        this.slots.clear();
    }
}
