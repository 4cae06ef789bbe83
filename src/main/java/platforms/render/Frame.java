package platforms.render;

/**
 * One image of a tile set, holding the regions of the pieces firstPiece onwards.
 */
public class Frame {
    public final int imageKey;
    public final int tileCount;
    /**
     * regions[0] is the region of piece firstPiece, and regions[i] that of piece firstPiece + i.
     */
    public final int firstPiece;
    public final short[][] regions;

    public Frame(int imageKey, int tileCount, int firstPiece, short[][] regions) {
        this.imageKey = imageKey;
        this.tileCount = tileCount;
        this.firstPiece = firstPiece;
        this.regions = regions;
    }
}
