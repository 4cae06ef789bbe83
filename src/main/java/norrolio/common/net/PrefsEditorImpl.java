/*
 * Collects typed preference edits as strings in one map and passes the whole map to
 * FilePrefs.saveAll when applied.
 */
package norrolio.common.net;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class PrefsEditorImpl implements PrefsEditor {
	final FilePrefs prefs;
	/**
	 * Every value is kept as its string form, for example putInt("n", 5) stores "5"; a later put
	 * for the same name replaces the earlier one.
	 */
	private final Map<String, String> edits;

	PrefsEditorImpl(FilePrefs preferences) {
		prefs = preferences;
		edits = new HashMap<String, String>();
	}

	@Override
	public PrefsEditor putFloat(String name, float val) {
		edits.put(name, Float.toString(val));
		return this;
	}

	@Override
	public synchronized PrefsEditor putInt(String name, int val) {
		edits.put(name, Integer.toString(val));
		return this;
	}

	@Override
	public PrefsEditor putLong(String name, long val) {
		edits.put(name, Long.toString(val));
		return this;
	}

	@Override
	public synchronized PrefsEditor putString(String name, String val) {
		edits.put(name, val);
		return this;
	}

	@Override
	public PrefsEditor putStringSet(String name, Set<String> val) throws DelimiterException {
		// If joinSet throws DelimiterException the map is left unchanged for this name.
		edits.put(name, FilePrefs.joinSet(val));
		return this;
	}

	@Override
	public PrefsEditor putBoolean(String name, boolean val) {
		edits.put(name, Boolean.toString(val));
		return this;
	}
	
	@Override
	public void apply() {
		// The map is not cleared afterwards, so applying twice sends the same entries again.
		prefs.saveAll(edits);
	}

	@Override
	public boolean commit() {
		// Reports true whenever apply returns without throwing.
		apply();
		return true;
	}
}
