package app.cache.value;

import platforms.render.Recyclable;

/**
 * Poolable holder for a single int; reset keeps the old value.
 */
public class TimedValue implements Recyclable {
	public int value;

	public TimedValue setValue(int value) {
		this.value = value;
		return this;
	}

	@Override
	public void reset() {

	}

}
