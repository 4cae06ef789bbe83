/*
 * ObjectPool of the given capacity whose create method builds TexturePoolItem objects.
 */
package platforms.render;

final class StylePool extends app.cache.value.ObjectPool
{
    StylePool( int capacity )
    { super( capacity ); }

    @Override
    protected Recyclable create()
    { return new app.cache.value.TexturePoolItem(); }
}
