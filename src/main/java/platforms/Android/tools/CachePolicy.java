package platforms.Android.tools;

/**
 * Decides when a BoundedCache is too large and which entries may go.
 */
public interface CachePolicy
{
	/**
	 * Records a resource that has just been put into the cache.
	 * 
	 * After calling store(), the BoundedCache calls needsTrim() to determine if the cache is ready
	 * for a call to trim().
	 */
    void store(int key, Object value);
    
    /**
     * Called by the BoundedCache's trim() method to decide whether the resource identified by key/value may
     * be evicted from the cache.
     * 
     * return true to indicate that the resource can now be removed from the cache
     */
    boolean shouldKeep(int key, Object value);
    
    /**
     * Removes the resource identified by key and value from the cache.
     * 
     * During trim(), needsTrim() is checked after each call to evict() to determine if the cache is still
     * in need of trimming.
     */
    void evict(int key, Object value);
    
    /**
     * Examines the internal state of the policy to determine whether the BoundedCache should try to trim the
     * current cache contents.
     */
    boolean needsTrim();
    
    /**
     * Performs any necessary cleanup when the cache is emptied. This method is called once by the
     * BoundedCache's clear() method after the evictions.
     */
    void flush();
}
