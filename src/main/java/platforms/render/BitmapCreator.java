/*
 * Runnable that creates one ARGB_8888 bitmap of the stored width and height and writes it into
 * element 0 of the caller's array, so another thread can collect it.
 */
package platforms.render;

final class BitmapCreator implements Runnable
{
    final android.graphics.Bitmap[] bitmaps;
    final short width;
    final short height;

    BitmapCreator( android.graphics.Bitmap[] bitmaps, short width, short height )
    {
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run()
    { bitmaps[ 0 ] = android.graphics.Bitmap.createBitmap( width, height, android.graphics.Bitmap.Config.ARGB_8888 ); }
}
