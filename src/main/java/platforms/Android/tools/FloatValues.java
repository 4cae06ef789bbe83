/*
 * Writes Float values into ContentValues under a key; putValue() adapts the untyped ValueWriter
 * call by casting, so a non-Float value throws ClassCastException.
 */
package platforms.Android.tools;

import android.content.ContentValues;

class FloatValues implements ValueWriter
{
    final CrossAppPrefs owner;

    FloatValues(final CrossAppPrefs owner) {
        this.owner = owner;
    }

    public void putFloat(final ContentValues v, final String key, final Float value) {
        v.put(key, value);
    }

    @Override
    public void putValue(final ContentValues v, final String key, final Object value) {
        this.putFloat(v, key, (Float)value);
    }
}
