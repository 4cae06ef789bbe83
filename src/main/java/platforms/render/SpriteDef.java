package platforms.render;

/**
 * One layer of an animation sequence: its image, place and size in the cell, the region index per
 * frame and the regions (u0, v0, u1, v1 in 1/0x4000 of the image size).
 */
public class SpriteDef {
    /**
     * Key of the image this layer draws from.
     */
    public final int imageKey;
    public final int offsetX;
    public final int offsetY;
    public final int width;
    public final int height;
    /**
     * Per frame, an index into regions.
     */
    public final int[] regionIndices;
    /**
     * Each entry is u0, v0, u1, v1; 0x4000 spans the whole image, so 0x2000 is its midpoint.
     */
    public final short[][] regions;

    public SpriteDef(int imageKey, int offsetX, int offsetY, int width, int height,
                     int[] regionIndices, short[][] regions) {
        this.imageKey = imageKey;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.regionIndices = regionIndices;
        this.regions = regions;
    }
}
