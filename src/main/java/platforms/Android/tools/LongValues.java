/*
 * Writes Long values into ContentValues under a key; putValue() adapts the untyped ValueWriter
 * call by casting, so a non-Long value throws ClassCastException.
 */
package platforms.Android.tools;

import android.content.ContentValues;

class LongValues implements ValueWriter
{
    final CrossAppPrefs owner;

    LongValues(final CrossAppPrefs owner) {
        this.owner = owner;
    }

    public void putLong(final ContentValues v, final String key, final Long value) {
        v.put(key, value);
    }

    @Override
    public void putValue(final ContentValues v, final String key, final Object value) {
        this.putLong(v, key, (Long)value);
    }
}
