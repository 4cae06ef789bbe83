package platforms.render;

// Coordinate object for tile grid positions
public class TileCoord
{
    public final int index;
    public final int baseX;     // X scaled by 2880
    public final int baseY;     // Y scaled by 2880
    public final int cellX;     // baseX converted to pixels
    public final int cellY;     // baseY converted to pixels

    public TileCoord( int index, int baseX, int baseY )
    {
        this.index = index;

        // Grid position times 2880; for example baseX 3 gives 8640 before conversion to pixels.
        this.baseX = baseX * 2880;
        this.baseY = baseY * 2880;
        this.cellX = app.cache.Scale.toPixelsX( this.baseX, true );
        this.cellY = app.cache.Scale.toPixelsY( this.baseY, true );
    }
}
