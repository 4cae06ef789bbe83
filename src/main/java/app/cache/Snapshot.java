/*
 * Recyclable linked-list node holding a hash, key and payload.
 */
package app.cache;

import platforms.render.Recyclable;

class Snapshot implements Recyclable {
    int hash;
    int key;
    Object payload;
    Snapshot next;

    @Override
    public void reset() {
    }

    @Override
    protected Object clone() {
        Snapshot copy = new Snapshot();
        copy.hash = hash;
        copy.key = key;
        copy.payload = payload;
        // Copies every following node recursively, while payloads stay shared.
        copy.next = next != null ? (Snapshot) next.clone() : null;
        return copy;
    }
}
