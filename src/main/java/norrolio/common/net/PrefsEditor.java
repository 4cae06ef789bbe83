/*
 * Chainable contract for storing typed preference values by name, finished by apply or commit;
 * putStringSet may throw DelimiterException.
 */
package norrolio.common.net;

import java.util.Set;

public interface PrefsEditor {

	PrefsEditor putFloat(String name, float val);

	PrefsEditor putInt(String name, int val);

	PrefsEditor putLong(String name, long val);

	PrefsEditor putString(String name, String val);

	PrefsEditor putStringSet(String name, Set<String> val) throws DelimiterException;

	PrefsEditor putBoolean(String name, boolean val);

	void apply();

	boolean commit();
}
