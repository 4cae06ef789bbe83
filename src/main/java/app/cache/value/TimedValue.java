/*
 * Holds one int for pooled reuse. timed, set, withValue and init all assign it through setValue
 * and return this, and reset leaves it unchanged.
 */
package app.cache.value;

import platforms.render.Recyclable;

public class TimedValue implements Recyclable {
	public int value;

	public TimedValue setValue(int value) {
		this.value = value;
		return this;
	}

	public TimedValue timed(int value) { return setValue(value); }

	public TimedValue set(int value) { return setValue(value); }

	public TimedValue withValue(int value) { return setValue(value); }

	public TimedValue init(int value) { return setValue(value); }

	@Override
	public void reset() {

	}

}
