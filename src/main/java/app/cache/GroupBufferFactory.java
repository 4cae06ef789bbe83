/*
 * Object pool whose create hook makes a new Segment.
 */
package app.cache;

final class GroupBufferFactory extends app.cache.value.ObjectPool {
    @Override
    protected platforms.render.Recyclable create() {
        return new Segment();
    }
}
