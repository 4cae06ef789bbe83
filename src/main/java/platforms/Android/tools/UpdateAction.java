package platforms.Android.tools;

import android.net.Uri;

/**
 * Applies owner.values to each visited URI plus selection, adding the changed-row count into
 * counts[0].
 */
class UpdateAction implements UriVisitor
{
    final CrossAppPrefs owner;
    final int[] counts;
    final String selection;

    UpdateAction(final CrossAppPrefs owner, final int[] counts, final String selection) {
        this.owner = owner;
        this.counts = counts;
        this.selection = selection;
    }

    @Override
    public void visit(final Uri uri) {
        try {
            final Uri url = Uri.withAppendedPath(uri, this.selection);
            this.counts[0] += this.owner.context.getContentResolver().update(url, this.owner.values, (String)null, (String[])null);
        }
        catch (IllegalArgumentException ex) {}
    }
}
