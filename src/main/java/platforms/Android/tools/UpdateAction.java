/*
 * A provider that rejects the Uri with IllegalArgumentException adds nothing and the visiting goes
 * on; the one-element counts array lets the caller read the total once every Uri is visited.
 */
package platforms.Android.tools;

import android.net.Uri;

/**
 * Applies owner.values to each visited URI plus typeName, adding the changed-row count into
 * counts[0].
 */
class UpdateAction implements UriVisitor
{
    final CrossAppPrefs owner;
    final int[] counts;
    final String typeName;

    UpdateAction(final CrossAppPrefs owner, final int[] counts, final String typeName) {
        this.owner = owner;
        this.counts = counts;
        this.typeName = typeName;
    }

    @Override
    public void visit(final Uri uri) {
        try {
            final Uri url = Uri.withAppendedPath(uri, this.typeName);
            this.counts[0] += this.owner.context.getContentResolver().update(url, this.owner.values, null, null);
        }
        catch (IllegalArgumentException ex) {}
    }
}
