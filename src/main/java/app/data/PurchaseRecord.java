/*
 * Carries one record's code, timestamp, map-section payload, sprite id and validity flag as
 * mutable public fields.
 */
package app.data;

import app.cache.MapSection;

import platforms.render.Recyclable;

public final class PurchaseRecord implements Recyclable {
    public int code;
    public long timestamp;
    public MapSection payload;
    public int spriteId;
    public boolean valid;

    @Override
    public void reset() {

    }
}
