package platforms.Android.tools;

import android.content.ContentValues;

/**
 * Handles writing a typed value into {@link ContentValues}.
 */
interface ValueWriter {
	/**
	 * Puts {@code value} under {@code key} into {@code values}.
	 */
	void putValue(ContentValues values, String key, Object value);
}
