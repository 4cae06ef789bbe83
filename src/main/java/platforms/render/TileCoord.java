package platforms.render;

// Cell size of an animation
public class TileCoord
{
    public final int index;
    public final int width;     // width scaled by 2880
    public final int height;    // height scaled by 2880
    public final int pixelWidth;     // width converted to pixels
    public final int pixelHeight;    // height converted to pixels

    public TileCoord( int index, int width, int height )
    {
        this.index = index;

        // Size in units times 2880; for example width 3 gives 8640 before conversion to pixels.
        this.width = width * 2880;
        this.height = height * 2880;
        this.pixelWidth = app.cache.Scale.toPixelsX( this.width, true );
        this.pixelHeight = app.cache.Scale.toPixelsY( this.height, true );
    }
}
