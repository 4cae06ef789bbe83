/*
 * Orders TimedEntry objects by their time field through compareTime, so older entries sort before
 * newer ones.
 */
package platforms.Android.tools;

import java.util.Comparator;

class EntryComparator implements Comparator 
{
	final BoundedCache cache;
	
	EntryComparator(BoundedCache target) {
		cache = target;
	}
	
	public int compareEntries(TimedEntry lhs, TimedEntry rhs) {
		return lhs.compareTime(rhs);
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareEntries((TimedEntry)lhs, (TimedEntry)rhs);
	}
}
