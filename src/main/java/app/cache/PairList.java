/*
 * Keeps a growable flat array of (sprite slot, serial) pairs checked against a SpriteManager.
 * indexFor looks up the sprite's current serial and returns the offset of a matching pair,
 * appending one if needed. A pair whose slot matches but whose serial is old is marked -1 in
 * place. compact squeezes out dead pairs, but it is deferred while lockCount is above zero so that
 * offsets stay stable until the last unlock.
 */
package app.cache;

import app.engine.SpriteManager;
import platforms.render.ResourceManager;

public final class PairList {
    
    /**
     * Pairs are stored back to back as key then serial, and a key of -1 marks a removed pair.
     */
    private int[] slots;
    /**
     * This counts ints written and always equals count * 2.
     */
    private int used;
    private int count;
    private boolean dirty;
    private final int stride = 4;
    private SpriteManager tracker;
    public int lockCount;
    
    private int append(final int k, final int v) {
        if (this.slots.length == this.used) {
            this.grow();
        }
        this.slots[this.used] = k;
        this.slots[this.used + 1] = v;
        this.used += 2;
        ++this.count;
        return this.used - 2;
    }
    
    /**
     * A pair with the same key but another serial is marked -1 rather than reused, and the new
     * pair is appended. Returns the int offset of the key.
     */
    private int findOrAdd(final int k, final int v) {
        int i = 0;
        i = 0;
        while (i < this.count * 2) {
            if (this.slots[i] == k) {
                if (this.slots[i + 1] == v) {
                    return i;
                }
                this.slots[i] = -1;
            }
            i += 2;
        }
        return this.append(k, v);
    }
    
    private void clearAll() {
        this.slots = new int[8];
        this.used = 0;
        this.count = 0;
        this.dirty = false;
    }
    
    /**
     * Compacting may free room only if some pairs are dead and nothing is locked. Otherwise the
     * array doubles: count 4 in 8 ints gives 16.
     */
    private void grow() {
        if (this.liveCount() < this.count) {
            this.dirty = true;
            if (this.lockCount == 0) {
                this.compact();
                if (this.slots.length > this.used) {
                    return;
                }
            }
        }
        final int[] newSlots = new int[this.count * 2 * 2];
        for (int i = 0; i < this.count * 2; ++i) {
            newSlots[i] = this.slots[i];
        }
        this.slots = newSlots;
    }
    
    /**
     * Keeps, in order, the pairs whose serial the tracker still holds. Unlike liveCount, it also
     * keeps paused sprites.
     */
    private void compact() {
        int w = 0;
        w = 0;
        for (int r = 0; r < this.count * 2; r += 2) {
            if (this.slots[r] != -1 && this.tracker.holdsSerial(this.slots[r], this.slots[r + 1])) {
                if (w != r) {
                    this.slots[w] = this.slots[r];
                    this.slots[w + 1] = this.slots[r + 1];
                }
                w += 2;
            }
        }
        this.dirty = false;
        this.count = w / 2;
        this.used = this.count * 2;
    }
    
    public PairList(final SpriteManager sc) {
        this.lockCount = 0;
        this.tracker = sc;
        this.clearAll();
    }
    
    /**
     * Copies the pair array but shares the tracker, and the copy starts unlocked.
     */
    public PairList(final PairList original) {
        this.lockCount = 0;
        this.tracker = original.tracker;
        this.slots = new int[original.slots.length];
        System.arraycopy(original.slots, 0, this.slots, 0, slots.length);
        this.used = original.used;
        this.count = original.count;
        this.dirty = original.dirty;
    }
    
    @Override
    public PairList clone() {
        return new PairList(this);
    }
    
    /**
     * pairIndex counts pairs, so the key is at pairIndex * 2.
     */
    public boolean isValid(final int pairIndex) {
        final int off = pairIndex * 2;
        return this.slots[off] != -1 && this.tracker.holdsSerial(this.slots[off], this.slots[off + 1]) && !this.tracker.getSprite(this.slots[off]).isPaused();
    }
    
    public int keyAt(final int pairIndex) {
        return this.slots[pairIndex * 2];
    }
    
    public void lock() {
        ++this.lockCount;
    }
    
    public int indexFor(final int spriteSlot) {
        final MapSection sp = this.tracker.getSprite(spriteSlot);
        return (sp == null) ? -1 : this.findOrAdd(spriteSlot, sp.serial);
    }
    
    /**
     * Unlocking more often than locking throws. The last unlock runs any compaction that grow
     * deferred.
     */
    public void unlock() {
        if (this.lockCount == 0) {
            throw new RuntimeException(ResourceManager.strings[226]);
        }
        --this.lockCount;
        if (this.lockCount == 0 && this.dirty) {
            this.compact();
        }
    }
    
    public int size() {
        return this.count;
    }
    
    public void clear() {
        this.clearAll();
    }
    
    public int liveCount() {
        int n = 0;
        for (int i = 0; i < this.count * 2; i += 2) {
            if (this.slots[i] != -1 && this.tracker.holdsSerial(this.slots[i], this.slots[i + 1]) && !this.tracker.getSprite(this.slots[i]).isPaused()) {
                ++n;
            }
        }
        return n;
    }
}
