/*
 * Adapts a Cursor column to ValueReader by reading it with getInt and boxing the result to
 * Integer.
 */
package platforms.Android.tools;

import android.database.Cursor;

import norrolio.gameconsole.services.ValueReader;

/**
 * Reads an int from the given cursor column.
 */
class IntegerCursorReader implements ValueReader
{
    final CrossAppPrefs owner;

    IntegerCursorReader(final CrossAppPrefs owner) {
        this.owner = owner;
    }

    @Override
    public Integer read(final Cursor c, final int column) {
        return c.getInt(column);
    }
}
