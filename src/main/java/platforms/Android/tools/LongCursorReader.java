/*
 * Reads one Cursor column as a long and returns it boxed as a Long through the ValueReader
 * interface.
 */
package platforms.Android.tools;

import android.database.Cursor;

import norrolio.gameconsole.services.ValueReader;

class LongCursorReader implements ValueReader {
    final CrossAppPrefs owner;

    LongCursorReader(final CrossAppPrefs owner) {
        this.owner = owner;
    }

    @Override
    public Long read(final Cursor c, final int column) {
        return c.getLong(column);
    }
}
