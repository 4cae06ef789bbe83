package platforms.render;

class GlyphRun implements Recyclable
{
    public int advance;
    public platforms.Android.tools.QuadGroup layout;

    @Override
    public void reset()
    {
        // Clears the layout so it can be reused, and zeroes the advance.
        if ( layout != null )
            layout.reset();
        advance = 0;
    }
}
