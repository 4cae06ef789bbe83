/*
 * Stores int-keyed values in an IntHashtable as TimedEntry objects and leaves sizing to a
 * CachePolicy: put() reports each value through store() and trims when needsTrim() says so, trim()
 * evicts candidates in evictionOrder, and clear() evicts every entry and then flushes the policy.
 */
package platforms.Android.tools;

import app.cache.IntHashtable;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.PriorityQueue;

public class BoundedCache
{
	private CachePolicy policy;
	private IntHashtable entries = new IntHashtable();
	/**
	 * Ordering comes from EntryComparator, which is given this cache; poll() in trim() takes the
	 * head of this order first.
	 */
	private Comparator evictionOrder = new EntryComparator(this);
	
	public BoundedCache(CachePolicy policy) 
	{
		assert(policy != null);
		this.policy = policy;
	}

	public Object get(int key) {
		Object result = null;
		TimedEntry entry = (TimedEntry)entries.get(key);
		if (entry != null)
		{
			entry.touch();
			result = entry.value;
		}
		
		return result;
	}

	public Object put(int key, Object resource) 
	{
		// Replacing a key reports only the new value to the policy through store(); the old value
		// is handed back to the caller.
		TimedEntry old = (TimedEntry)entries.put(key, new TimedEntry(key, resource));	
							
		policy.store(key, resource);
		
		if (policy.needsTrim())
			trim();
		
		return old != null ? old.value : null;
	}

	public void trim()
	{
		if (entries.size()!=0)
		{
			if (!policy.needsTrim())
				return;

			PriorityQueue evictionQueue = new PriorityQueue(entries.size(), evictionOrder);
			
			for (Enumeration e = entries.elements(); e.hasMoreElements();)
			{
				TimedEntry entry = (TimedEntry)e.nextElement();
				// Only entries for which shouldKeep() returns true become eviction candidates; the
				// others are never removed by trim().
				if (policy.shouldKeep(entry.key, entry.value))
					evictionQueue.add(entry);
			}
			
			// Stops when the policy is satisfied or the candidates run out, so trim() can return
			// with needsTrim() still true.
			for (; policy.needsTrim() && !evictionQueue.isEmpty();)
			{
				TimedEntry oldEntry = (TimedEntry)evictionQueue.poll();
				policy.evict(oldEntry.key, oldEntry.value);
				entries.remove(oldEntry.key);
			}
		}

	}

	public void clear()
	{
		for (Enumeration e = entries.elements(); e.hasMoreElements();)
		{
			TimedEntry entry = (TimedEntry)e.nextElement();
			policy.evict(entry.key, entry.value);
		}
		
		// flush() is called once after the per-entry evict() calls, as CachePolicy states, so the
		// policy's counters end at 0.
		policy.flush();
		
		entries.clear();
	}
}
