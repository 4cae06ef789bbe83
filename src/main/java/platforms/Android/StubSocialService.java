/*
 * Local SocialService used in place of a missing one. It reports no features, nothing locked, a
 * count of 0 and every name available, and ignores open, setMode, refresh and register. Floats are
 * kept in an in-memory map, so putFloat and getFloat round-trip only within one instance.
 */
package platforms.Android;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import norrolio.gameconsole.services.KeyNotFoundException;
import norrolio.gameconsole.services.SocialService;

class StubSocialService implements SocialService {
	final SolonGame game;
	private Map floatValues;
	private Map intValues;

	StubSocialService(SolonGame game) {
		this.game = game;
		floatValues = new HashMap();
		intValues = new HashMap();
	}

	@Override
	public boolean hasFeature(int feature) {
		return false;
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean isAvailable(String name) {
		return true;
	}

	@Override
	public void setMode(int mode) {
	}

	@Override
	public void open(String name) {
	}

	@Override
	public void putFloat(String key, float value) {
		floatValues.put(key, Float.valueOf(value));
	}

	@Override
	public boolean isLocked(String name) {
		return false;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public String getIntentData(Intent intent) {
		return null;
	}

	@Override
	public void register(String packageName) {
	}

	/**
	 * A key never put, or put on a different instance, throws KeyNotFoundException instead of
	 * returning a default.
	 */
	@Override
	public float getFloat(String key) throws KeyNotFoundException {
		if(floatValues.containsKey(key)) {
			return ((Float)floatValues.get(key)).floatValue();
		} else {
			throw new KeyNotFoundException("The given key was not found: " + key);
		}
	}

}
