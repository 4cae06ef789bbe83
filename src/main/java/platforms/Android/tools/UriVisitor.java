/*
 * Callback taking one Uri; RowQuery and UpdateAction implement it.
 */
package platforms.Android.tools;

import android.net.Uri;

interface UriVisitor
{
    void visit(final Uri uri);
}
