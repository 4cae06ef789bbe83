/*
 * Writes String values into ContentValues under a key; putValue() adapts the untyped ValueWriter
 * call by casting, so a non-String value throws ClassCastException.
 */
package platforms.Android.tools;

import android.content.ContentValues;

class StringValues implements ValueWriter
{
	final CrossAppPrefs owner;
	
	StringValues(CrossAppPrefs appState) {
		this.owner = appState;
	}

	@Override
	public void putValue(final ContentValues v, final String key, final Object value) {
		this.putString(v, key, (String)value);
	}
	
	public void putString(final ContentValues v, final String key, final String value) {
		v.put(key, value);
	}
}
