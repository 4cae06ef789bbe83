/*
 * Reads one Cursor column as a float and returns it boxed as a Float through the ValueReader
 * interface.
 */
package platforms.Android.tools;

import android.database.Cursor;

import norrolio.gameconsole.services.ValueReader;

class FloatCursorReader implements ValueReader
{
    final CrossAppPrefs owner;

    FloatCursorReader(final CrossAppPrefs owner) {
        this.owner = owner;
    }

    @Override
    public Float read(final Cursor c, final int column) {
        return c.getFloat(column);
    }
}
