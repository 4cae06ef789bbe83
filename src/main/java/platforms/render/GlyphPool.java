/*
 * ObjectPool whose create method builds GlyphRun items, the runs TextRenderer lays out and caches.
 */
package platforms.render;

class GlyphPool extends app.cache.value.ObjectPool
{
    final TextRenderer owner;
    GlyphPool( TextRenderer owner, int capacity )
    {
        super( capacity );
        this.owner = owner;
    }

    @Override
    protected Recyclable create()
    { return new GlyphRun(); }
}
