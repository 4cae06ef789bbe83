/*
 * Looks up one typed value through content providers, one provider base Uri per visit. Each visit
 * queries that Uri extended by typeName and the encoded default value, accepts the row only if the
 * long in column 1 reaches thresholds[0], and then hands the value read by the supplied
 * ValueReader to sink; each Uri that yields nothing usable, from a null cursor, an empty result, a
 * low column-1 value or a rejected Uri, is appended to missing.
 */
package platforms.Android.tools;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import norrolio.gameconsole.services.ValueReader;

final class RowQuery implements UriVisitor
{
    final CrossAppPrefs owner;
    final String typeName;
    final Object defaultValue;
    final String column;
    final long[] thresholds;
    final ValueHolder sink;
    final ValueReader reader;
    final ArrayList missing;

    RowQuery(final CrossAppPrefs owner, final String typeName, final Object defaultValue, final String column, final long[] thresholds, final ValueHolder sink, final ValueReader reader, final ArrayList missing) {
        this.owner = owner;
        this.typeName = typeName;
        this.defaultValue = defaultValue;
        this.column = column;
        this.thresholds = thresholds;
        this.sink = sink;
        this.reader = reader;
        this.missing = missing;
    }

    @Override
    public void visit(final Uri uri) {
        Cursor c = null;
        try {
            final Uri content = Uri.withAppendedPath(uri, this.typeName);
            final Uri row = Uri.withAppendedPath(content, Uri.encode(String.valueOf(this.defaultValue)));
            c = this.owner.context.getContentResolver().query(row, new String[] { this.column }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // E.g. with thresholds[0] = 1000, a column-1 value of 1500 is accepted and 900
                    // sends the Uri to missing.
                    final long lastModified = c.getLong(1);
                    if (lastModified >= this.thresholds[0]) {
                        final Object value = this.reader.read(c, 0);
                        // sink is shared across visits, so a later accepted row overwrites an
                        // earlier one.
                        this.sink.setValue(value);
                    }
                    else {
                        this.missing.add(uri);
                    }
                }
                else {
                    this.missing.add(uri);
                }
            }
            else {
                this.missing.add(uri);
            }
        }
        catch (IllegalArgumentException ex) {
            // A provider that rejects the URI has no value to give; it is recorded as missing.
            this.missing.add(uri);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
