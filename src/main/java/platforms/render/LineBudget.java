package platforms.render;

/**
 * Tracks the characters of cached runs and asks the cache to trim once the total reaches 500.
 */
class LineBudget implements platforms.Android.tools.CachePolicy
{
    final TextRenderer owner;
    private int usedChars;
    LineBudget( TextRenderer owner )
    {
        this.owner = owner;
        usedChars = 0;
    }

    @Override
    public void flush()
    {
        usedChars = 0;
    }

    public void add( int key, GlyphRun value )
    {
        // The count here is the run's character count, so the budget counts characters rather
        // than pixels.
        usedChars += value.charCount;

    }

    @Override
    public boolean shouldKeep( int key, Object value )
    {
        return accept( key, (GlyphRun) value );
    }

    @Override
    public void evict( int key, Object value )
    {
        remove( key, (GlyphRun) value );
    }

    public boolean accept( int key, GlyphRun value )
    {
        // Every run is kept; trimming is driven only by needsTrim.
        return true;
    }

    public void remove( int key, GlyphRun value )
    {
        // Null values are skipped, so the character total is not changed for missing entries.
        if ( value != null )
        {
            usedChars -= value.charCount;
            // An evicted run goes back to the owner's pool and must not be used after eviction.
            owner.pool.release( value );
        }
    }

    @Override
    public boolean needsTrim()
    { return usedChars >= 500; }

    @Override
    public void store( int key, Object value )
    {
        add( key, (GlyphRun) value );
    }

}
