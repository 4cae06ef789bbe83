/*
 * Poolable holder of a Vector of Segment objects and a pending DrawPoolItem. reset, also run at
 * construction, returns each Segment to LineBreaker.segmentPool and empties the list. It then
 * releases pendingRecord to ResourceManager.drawPool when recycled is set, or else drops it, and
 * clears recycled.
 */
package app.cache;

import platforms.render.Recyclable;
import platforms.render.ResourceManager;

public final class PooledItem implements Recyclable {

    public app.cache.value.DrawPoolItem pendingRecord;
    boolean dirty;
    boolean recycled = false;
    public java.util.Vector items = new java.util.Vector();

    PooledItem() {
        reset();
    }

    @Override
    public void reset() {
        dirty = false;
        java.util.Vector list = items;
        int l = list.size();
        for (int i = 0; i < l; i++) {
            // items must hold only Segment objects, or this cast throws.
            Segment s = ((Segment) list.elementAt(i));
            LineBreaker.segmentPool.recycle(s);
        }
        items.removeAllElements();
        if (recycled) {
            ResourceManager.drawPool.release(pendingRecord);
        } else {
            pendingRecord = null;
        }
        recycled = false;
    }
}
