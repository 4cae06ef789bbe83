/*
 * Cache policy that counts stored shapes: store adds one, evict subtracts one and disposes the
 * shape, and flush resets the count to zero. Trimming is requested once 50 or more entries are
 * stored, and shouldKeep never rejects an entry.
 */
package platforms.Android.tools;

class ThrottleListener implements CachePolicy {

	private int count = 0;
	
	@Override
	public void flush() {
		count = 0;
	}

	@Override
	public boolean shouldKeep(int key, Object value) {
		return shouldKeep(key, (GLShape)value);
	}

	@Override
	public void evict(int key, Object value) {
		evictShape(key, (GLShape)value);
	}

	public boolean shouldKeep(int key, GLShape glShape) {
		return true;
	}
	
	public void evictShape(int key, GLShape glShape) {
		count--;
		// dispose
		if (glShape != null) {
			glShape.dispose();
		}
	}
	
	public void storeShape(int key, GLShape glShape) {
		// count up
		count++;
	}

	@Override
	public boolean needsTrim() {
		// trim once 50 or more allocations are queued
		return count >= 50;
	}

	@Override
	public void store(int key, Object value) {
		storeShape(key, (GLShape)value);
	}
}
