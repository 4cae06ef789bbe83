/*
 * Carries a timestamp for pooling; setTime chains and reset leaves time unchanged.
 */
package app.cache.value;

import platforms.render.Recyclable;

public final class TexturePoolItem implements Recyclable {
	public long time;

	public TexturePoolItem setTime(long time) {
		this.time = time;
		return this;
	}

	@Override
	public void reset() {
	}
}
