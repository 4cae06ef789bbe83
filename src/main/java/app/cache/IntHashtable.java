package app.cache;

import java.util.Enumeration;

/*
 *  A hashtable that maps int keys to Object values. Its entries are taken
 *  from and returned to an object pool.
 */
public final class IntHashtable {

    private int size;
    private IntHashtableEnumerator keysView = null;
    private IntHashtableEnumerator valuesView = null;
    private int loadFactor;
    private Snapshot[] buckets;
    /**
     * The table is rehashed when size reaches this threshold. The value of
     * threshold is capacity * loadFactor / 100.
     */
    private int threshold;
    private final app.cache.value.ObjectPool entryPool;

    /**
     * Constructs a new, empty hashtable with a default size and a default load
     * factor, which is 75 percent.
     */
    public IntHashtable() {
        this(101, 75, 100);
    }

    public IntHashtable(int initialCapacity) {
        this(initialCapacity, 75, 100);
    }

    /**
     * Constructs a new, empty hashtable with the specified initial capacity and
     * load factor.
     *
     * @param initialCapacity the initial capacity of the table. The value must
     * be greater than zero.
     * @param loadFactor the load factor of the table. The value must be greater
     * than zero. The load factor is percent value. For instance, ten means 10%.
     * @param initialEntryList initial size of the entry list pool.
     */
    public IntHashtable(int initialCapacity, int loadFactor, int initialEntryList) {
        if (initialCapacity <= 0 || loadFactor <= 0) {
            throw new IllegalArgumentException();
        }

        this.loadFactor = loadFactor;
        buckets = new Snapshot[initialCapacity];
        threshold = (initialCapacity * loadFactor) / 100;
        entryPool = new EntryFactory(this, initialEntryList);
    }

    /**
     * Returns the number of keys in this hashtable.
     *
     * @return the number of keys in this hashtable.
     */
    public final int size() {
        return size;
    }

    /**
     * Maps the specified <code>key</code> to the specified <code>value</code>
     * in this hashtable. The value cannot be <code>null</code>.
     *
     * <p>The value can be retrieved by calling the <code>get</code> method with
     * a key that is equal to the original key.
     *
     * @param key the hashtable key.
     * @param value the value.
     * @return the previous value of the specified key in this hashtable, or
     * <code>null</code> if it did not have one.
     * @exception NullPointerException if the value is <code>null</code>.
     */
    public final Object put(int key, Object value) {
        // Makes sure the value is not null
        if (value == null) {
            throw new NullPointerException();
        }

        // Makes sure the key is not already in the hashtable.
        Snapshot entry;
        Object old;
        final Snapshot[] table = buckets;
        // Masking the sign bit keeps the bucket index non-negative for negative keys.
        final int index = (0x7FFFFFFF & key) % table.length;
        entry = table[index];
        for (; entry != null; entry = entry.next) {
            // Both hash and key are set to the key on insert, so both must match.
            if (entry.hash == key && entry.key == key) {
                old = entry.payload;
                entry.payload = value;
                return old;
            }
        }

        // The check happens only after the key is known to be new, so replacing a value never
        // triggers a rehash.
        if (size >= threshold) {
            // Rehash the table if the threshold is reached
            rehash();
            // Retries against the resized table, since the bucket index depends on its length.
            return put(key, value);
        }

        // Creates the new entry.
        entry = (Snapshot) entryPool.obtain();
        entry.hash = key;
        entry.key = key;
        entry.payload = value;
        entry.next = table[index];
        table[index] = entry;
        ++size;

        return null;

    }

    /**
     * Tests if the specified value is a key in this hashtable.
     *
     * @param key possible key.
     * @return <code>true</code> if and only if the specified value is a key in
     * this hashtable; <code>false</code> otherwise.
     */
    public final boolean containsKey(int key) {
        boolean result;
        final Snapshot[] tab = buckets;
        result = false;
        for (Snapshot e = tab[(0x7FFFFFFF & key) % tab.length]; e != null;) {
            if (e.hash == key && e.key == key) {
                result = true;
                break;
            }
            e = e.next;
        }
        return result;
    }

    /**
     * Returns an enumeration of the keys in this hashtable.
     *
     * @return an enumeration of the keys in this hashtable.
     *
     */
    public final boolean contains(int key) { return containsKey(key); }

    public final IntHashtableEnumerator keys() {
        // One shared enumerator is reset and returned each time, so two keys() walks cannot run
        // side by side.
        if (keysView == null) {
            keysView = new IntHashtableEnumerator(this, buckets, true);
        } else {
            keysView.reset();
        }
        return keysView;
    }

    /**
     * Returns the value to which the specified key is mapped in this hashtable.
     *
     * @param key a key in the hashtable.
     * @return the value to which the key is mapped in this hashtable;
     * <code>null</code> if the key is not mapped to any value in this hashtable.
     */
    public final Object get(int key) {
        Object ret;
        final Snapshot tab[] = buckets;
        final int index = (0x7FFFFFFF & key) % tab.length;
        ret = null;
        Snapshot e = tab[index];
        for (; e != null; e = e.next) {
            if (e.hash == key && e.key == key) {
                ret = e.payload;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns an enumeration of the values in this hashtable. Use the
     * <code>Enumeration</code> methods on the returned object to fetch the
     * elements sequentially.
     *
     * @return an enumeration of the values in this hashtable.
     *
     * @see java.util.Enumeration
     * @see #keys
     */
    public final java.util.Enumeration elements() {
        if (valuesView == null) {
            valuesView = new IntHashtableEnumerator(this, buckets, false);
        } else {
            valuesView.reset();
        }
        return valuesView;
    }

    /**
     * Removes the key (and its corresponding value) from this hashtable.
     *
     * @param key the key that needs to be removed.
     * @return the value to which the key had been mapped in this hashtable, or
     * <code>null</code> if the key did not have a mapping.
     */
    public final Object remove(int key) {
        Object ret;
        Snapshot e, f;
        final Snapshot tab[] = buckets;
        final int index = (0x7FFFFFFF & key) % tab.length;
        f = tab[index];
        e = null;

        ret = null;
        // Looks for the entry.
        for (; f != null; f = f.next) {
            if (f.hash == key && f.key == key) {
                break;
            }

            e = f;
        }

        // If found remove it from the list and update the size.
        if (f != null) {
            if (e != null) {
                e.next = f.next;
            } else {
                tab[index] = f.next;
            }
            --size;
            // The entry goes back to the pool before its payload is read, so the pool must not
            // clear payload on recycle.
            entryPool.recycle(f);
            ret = f.payload;
        }
        return ret;
    }

    /**
     * Increases the capacity of and internally reorganizes this hashtable, in
     * order to accommodate and access its entries more efficiently.
     *
     * <p> This method is called automatically when the number of keys in the
     * hashtable reaches the threshold given by its capacity and load factor.
     */
    protected void rehash() {
        Snapshot old;
        int oldSize = buckets.length;
        final Snapshot[] oldMap = buckets;

        // Capacity grows to 2n+1: 101 becomes 203, and threshold at 75% becomes 152.
        final int newSize = oldSize * 2 + 1;
        final Snapshot[] newMap = new Snapshot[newSize];
        threshold = (loadFactor * newSize) / 100;
        buckets = newMap;

        Snapshot e, next;
        int newIndex;
        for (; oldSize > 0;) {
            old = oldMap[--oldSize];
            for (e = old; e != null; e = next) {
                next = e.next;
                newIndex = (e.hash & 0x7FFFFFFF) % newSize;
                e.next = newMap[newIndex];
                newMap[newIndex] = e;
            }
        }
        // Cached enumerators hold the old bucket array, so they are dropped and rebuilt on the
        // next call.
        keysView = null;
        valuesView = null;
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public void clear() {
        Snapshot e;
        final Snapshot tab[] = buckets;
        int count = tab.length;
        for (int i = count - 1; i >= 0; i--) {
            e = tab[i];
            for (; e != null; e = e.next) {
                // Reads e.next after recycling e, so recycling must leave next unchanged.
                entryPool.recycle(e);
            }
            tab[i] = null;
        }
        size = 0;
    }

    /**
     * Returns this hashtable's values in a string representation.
     *
     * @return a string representation of this hashtable.
     */
    public String toString() {
        int last = this.size() - 1;
        final StringBuffer buffer = new StringBuffer();
        final IntHashtableEnumerator keys = keys();
        final java.util.Enumeration elements = elements();

        buffer.append("{");

        for (int i = 0; i <= last; i++) {
            buffer.append(keys.nextElement().toString() + "=" + elements.nextElement().toString());
            if (i < last) {
                buffer.append(", ");
            }
        }

        return buffer.append("}").toString();

    }

}
