/*
 * Mutable width, height, depth and dirty-flag record, stamped with its creation time.
 */
package platforms.render;

public class FrameStats {
    public int width;
    public int height;
    public int depth;
    boolean dirty;
    public long    createdAt;       // milliseconds since epoch
    public FrameStats()
    {
        createdAt = System.currentTimeMillis();
    }
}
