package platforms.render;

/**
 * Tile set of a tile map: each tile is cut in piecesPerTile pieces, and pieceFrames gives the frame
 * (image) that holds each piece.
 */
public class SpriteGroup {
    public final Frame[] frames;
    /**
     * Pieces per tile, each pieceWidth by pieceHeight.
     */
    public final int piecesPerTile;
    /**
     * One entry per piece, each an index into frames.
     */
    public final int[] pieceFrames;
    public final int pieceWidth;
    public final int pieceHeight;

    public SpriteGroup(Frame[] frames, int piecesPerTile, int[] pieceFrames, int pieceWidth, int pieceHeight) {
        this.frames = frames;
        this.piecesPerTile = piecesPerTile;
        this.pieceFrames = pieceFrames;
        this.pieceWidth = pieceWidth;
        this.pieceHeight = pieceHeight;
    }
}
