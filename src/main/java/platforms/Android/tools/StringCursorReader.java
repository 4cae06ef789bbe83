/*
 * Reads one Cursor column as a String and returns it through the ValueReader interface.
 */
package platforms.Android.tools;

import android.database.Cursor;

import norrolio.gameconsole.services.ValueReader;

class StringCursorReader implements ValueReader
{
    final CrossAppPrefs owner;

    StringCursorReader(final CrossAppPrefs owner) {
        this.owner = owner;
    }

    @Override
    public String read(final Cursor c, final int column) {
        return c.getString(column);
    }
}
