/*
 * Writes Integer values into ContentValues under a key; putValue() adapts the untyped ValueWriter
 * call by casting, so a non-Integer value throws ClassCastException.
 */
package platforms.Android.tools;

import android.content.ContentValues;

class IntegerValues implements ValueWriter
{
    final CrossAppPrefs owner;

    IntegerValues(final CrossAppPrefs owner) {
        this.owner = owner;
    }

    public void putInt(final ContentValues v, final String key, final Integer value) {
        v.put(key, value);
    }

    @Override
    public void putValue(final ContentValues v, final String key, final Object value) {
        this.putInt(v, key, (Integer)value);
    }
}
