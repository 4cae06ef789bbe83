package app.cache;

class EntryFactory extends app.cache.value.ObjectPool {

    final IntHashtable owner;

    EntryFactory(IntHashtable h, int initial) {
        // Pre-fills the pool with initial entries for the owning table.
        super(initial);
        owner = h;
    }

    @Override
    protected platforms.render.Recyclable create() {
        return new Snapshot();
    }

}
