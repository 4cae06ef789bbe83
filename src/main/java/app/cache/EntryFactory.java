/*
 * Object pool of Snapshot entries, which IntHashtable obtains in put and recycles in remove and
 * clear; owner keeps that table.
 */
package app.cache;

class EntryFactory extends app.cache.value.ObjectPool {

    final IntHashtable owner;

    EntryFactory(IntHashtable owner, int initial) {
        super(initial);
        this.owner = owner;
    }

    @Override
    protected platforms.render.Recyclable create() {
        return new Snapshot();
    }

}
