/*
 * ObjectPool of the given capacity whose create method builds TimedValue objects.
 */
package platforms.render;

final class RunPool extends app.cache.value.ObjectPool
{
    RunPool( int capacity )
    { super( capacity ); }

    @Override
    protected Recyclable create()
    { return new app.cache.value.TimedValue(); }
}
