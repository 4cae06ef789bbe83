/*
 * Holds a pooled range [start, end) of a text buffer, plus a hard-break flag. copyFrom copies
 * start, end and hard, but not next.
 */
package app.cache;

import platforms.render.Recyclable;

public final class Segment implements Recyclable {
    
    public int start;
    public int end;
    public boolean hard;
    // position where the following segment begins
    int next;
    
    Segment() {
        this.hard = false;
    }
    
    public void copyFrom(final Segment other) {
        this.start = other.start;
        this.end = other.end;
        this.hard = other.hard;
    }
    
    @Override
    public void reset() {
    }
}
