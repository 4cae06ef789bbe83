package platforms.render;

class GlyphRun implements Recyclable
{
    public int charCount;
    public platforms.Android.tools.QuadGroup layout;

    @Override
    public void reset()
    {
        // Clears the layout so it can be reused, and zeroes the character count.
        if ( layout != null )
            layout.reset();
        charCount = 0;
    }
}
