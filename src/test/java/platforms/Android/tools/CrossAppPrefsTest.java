/*
 * Checks under Robolectric that CrossAppPrefs stores and reads preferences through
 * PreferencesContentProvider119073508, and that nothing is shared when the app's package has no
 * signatures. setUp runs before each test: it registers the provider and gives the app's package
 * one signature, which the second test then clears.
 */
package platforms.Android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrossAppPrefsTest {
    private Application app;
    private PackageInfo self;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The provider is registered under the authority of PREFERENCES_URI, so resolver calls on
        // that URI reach it.
        Robolectric.setupContentProvider(PreferencesContentProvider119073508.class,
                Uri.parse(PreferencesContentProvider119073508.PREFERENCES_URI).getAuthority());
        // The shadow package manager serves this PackageInfo object, so later changes to its
        // signatures affect what the package manager returns for the app.
        self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.signatures = new Signature[] { new Signature("0102") };
    }

    @Test
    public void aValueSetThroughCrossAppPrefsReadsBackThroughTheProvider() {
        CrossAppPrefs prefs = new CrossAppPrefs(app);
        assertEquals(1, prefs.setInt("level", 5));
        assertEquals(1, prefs.setString("name", "a/b"));

        assertEquals(5, prefs.getInt("level", -1));
        assertEquals("a/b", prefs.getString("name", "none/yet"));
        // Keys that were never set give back the default that was passed in, for any type.
        assertEquals(-1, prefs.getInt("other", -1));
        assertEquals(4L, prefs.getLong("other", 4L));

        // Queries the provider directly under the /Integer/0 path with the "level" projection,
        // showing that the value written through CrossAppPrefs is the one the provider holds.
        Cursor c = app.getContentResolver().query(
                Uri.parse(PreferencesContentProvider119073508.PREFERENCES_URI + "/Integer/0"),
                new String[] { "level" }, null, null, null);
        assertFalse(c.isClosed());
        c.moveToFirst();
        assertEquals(5, c.getInt(0));
    }

    @Test
    public void anAppWithoutAMatchingSignatureIsNotShared() {
        // With no signatures, the test expects setInt to report 0 and getInt to return the
        // default.
        self.signatures = null;
        CrossAppPrefs prefs = new CrossAppPrefs(app);
        assertEquals(0, prefs.setInt("level", 5));
        assertEquals(-1, prefs.getInt("level", -1));
    }
}
