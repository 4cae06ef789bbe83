package platforms.Android.tools;

class TimedEntry implements Comparable {
	public long time;
	public int key;
	public Object value;
	
	public TimedEntry(int key, Object value) {
		this.key = key;
		this.value = value;
		touch();
	}
	
	public int compareTime(TimedEntry other) {
		// Casting to int can wrap around when the times differ by more than about 24 days, which
		// reverses the order.
		return (int)(time - other.time);
	}
	
	public void touch() {
		time = System.currentTimeMillis();
	}

	@Override
	public int compareTo(Object o) {
		return this.compareTime((TimedEntry)o);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof TimedEntry) {
			TimedEntry entry = (TimedEntry)o;
			// Equality uses key and value only; time is ignored, so a touched entry stays equal.
			return key == entry.key && app.cache.Scale.equalsNullSafe(value, entry.value);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// A null value hashes to 0, as equals accepts null values.
		return value == null ? 0 : value.hashCode();
	}
}
