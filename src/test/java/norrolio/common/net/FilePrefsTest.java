/*
 * Round-trips each value type through a FilePrefs editor and then a fresh FilePrefs on the same
 * name, so reads come from what commit wrote rather than from the writing instance. A second test
 * checks that a set element containing a comma is refused with DelimiterException and leaves
 * nothing staged for the following commit.
 */
package norrolio.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilePrefsTest
{
	@Test
	public void valuesWrittenThroughTheEditorReadBackFromTheFile() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Set<String> set = new HashSet<String>(java.util.Arrays.asList("ab", "cd"));
		new FilePrefs(app, "installation").edit()
				.putInt("i", -7).putLong("l", 1L << 40).putFloat("f", 0.5f).putBoolean("b", true)
				.putString("s", "x/y \u00e9").putStringSet("set", set)
				.putStringSet("one", Collections.singleton("ab")).commit();

		FilePrefs prefs = new FilePrefs(app, "installation");
		assertEquals(-7, prefs.getInt("i", 0));
		assertEquals(1L << 40, prefs.getLong("l", 0));
		assertEquals(0.5f, prefs.getFloat("f", 0), 0);
		assertEquals(true, prefs.getBoolean("b", false));
		assertEquals("x/y \u00e9", prefs.getString("s", null));
		assertEquals(new TreeSet<String>(set), prefs.getStringSet("set"));
		assertEquals(Collections.singleton("ab"), prefs.getStringSet("one"));
		// Reading a string key as an int yields the default, 3, instead of throwing.
		assertEquals(3, prefs.getInt("s", 3));
		// A missing key gives the default.
		assertEquals("d", prefs.getString("missing", "d"));
	}

	@Test
	public void aSetElementWithTheDelimiterIsRefusedAndNothingIsStaged() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PrefsEditor editor = new FilePrefs(app, "sets").edit();
		try
		{
			editor.putStringSet("set", Collections.singleton("a,b"));
			fail("a comma inside an element was accepted");
		}
		catch (DelimiterException expected)
		{
		}
		// Committing after the refused put must not write the set.
		editor.commit();
		assertFalse(new FilePrefs(app, "sets").contains("set"));
	}
}
