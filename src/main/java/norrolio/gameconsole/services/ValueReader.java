package norrolio.gameconsole.services;

import android.database.Cursor;

/**
 * Reads one typed value from a cursor column.
 */
public interface ValueReader
{
    /**
     * Column is the cursor's zero-based column index.
     */
    Object read(Cursor c, int column);
}
