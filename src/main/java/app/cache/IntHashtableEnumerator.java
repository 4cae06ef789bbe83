/*
 * Walks a hashtable's bucket array from the last bucket down to the first, following each chain
 * through its next links. nextKey yields keys, and nextElement yields either the key boxed as an
 * Integer or the entry's payload, depending on useIntKeys. hasMoreElements moves current onto the
 * next non-empty bucket, so it and the two next methods share index and current. reset rewinds the
 * walk to the start.
 */
package app.cache;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class IntHashtableEnumerator implements Enumeration
{
    boolean useIntKeys;
    int index;
    Snapshot[] buckets;
    Snapshot current;
    final IntHashtable table;
    
    IntHashtableEnumerator(final IntHashtable table, final Snapshot[] buckets, final boolean useIntKeys) {
        this.table = table;
        this.buckets = buckets;
        this.useIntKeys = useIntKeys;
        // The index starts one past the last bucket because every scan decrements it before
        // reading.
        this.index = buckets.length;
    }
    
    public void reset() {
        this.current = null;
        this.index = this.buckets.length;
    }
    
    public int nextKey() {
        if (this.current == null) {
            // The empty loop body is deliberate: it skips null buckets until one is found or index
            // drops below zero.
            while (this.index-- > 0 && (this.current = this.buckets[this.index]) == null) {}
        }
        if (this.current == null) {
            throw new NoSuchElementException("IntHashtableEnumerator");
        }
        final Snapshot entry = this.current;
        // Moving to the chain's next entry here lets the following call continue the same bucket
        // before scanning further.
        this.current = entry.next;
        return entry.key;
    }
    
    @Override
    public boolean hasMoreElements() {
        if (this.current == null) {
            while (this.index-- > 0) {
                if ((this.current = this.buckets[this.index]) != null) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    @Override
    public Object nextElement() {
        if (this.current == null) {
            while (this.index-- > 0 && (this.current = this.buckets[this.index]) == null) {}
        }
        if (this.current == null) {
            throw new NoSuchElementException("IntHashtableEnumerator");
        }
        final Snapshot entry = this.current;
        this.current = entry.next;
        return this.useIntKeys ? new Integer(entry.key) : entry.payload;
    }
}
