/*
 * Object pool whose create hook makes a new PooledItem.
 */
package app.cache;

final class BufferFactory extends app.cache.value.ObjectPool {

    @Override
    protected platforms.render.Recyclable create() {
        return new PooledItem();
    }

}
