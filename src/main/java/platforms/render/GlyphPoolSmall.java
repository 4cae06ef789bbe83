/*
 * ObjectPool of the given capacity whose create method builds DrawPoolItem objects.
 */
package platforms.render;

final class GlyphPoolSmall extends app.cache.value.ObjectPool
{
    GlyphPoolSmall( int capacity )
    { super( capacity ); }

    @Override
    protected Recyclable create()
    { return new app.cache.value.DrawPoolItem(); }
}
