package platforms.render;

/**
 * One glyph of a font page: quad size and placement, and its region in the page in 1/0x4000 of
 * the texture size.
 */
public class Glyph {
    public final int width;
    public final int offsetX;
    /**
     * The distance the pen moves after this glyph, which can differ from its width.
     */
    public final int advance;
    public final int height;
    public final int offsetY;
    /**
     * 0x4000 is the full texture size. Example: 0x2000 is halfway across.
     */
    public final short texU0, texV0, texU1, texV1;

    public Glyph(int width, int offsetX, int advance, int height, int offsetY,
                 short texU0, short texV0, short texU1, short texV1) {
        this.width = width;
        this.offsetX = offsetX;
        this.advance = advance;
        this.height = height;
        this.offsetY = offsetY;
        this.texU0 = texU0;
        this.texV0 = texV0;
        this.texU1 = texU1;
        this.texV1 = texV1;
    }
}
