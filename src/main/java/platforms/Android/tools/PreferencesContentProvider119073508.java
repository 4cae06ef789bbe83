/*
 * Content provider that keeps typed preferences in a FilePrefs store, saving each value together
 * with a timestamp under a derived key. update and insert store the first key of the given
 * ContentValues under the type named by the URI path. query reads one key back as a cursor of
 * value and timestamp, taking a default value from the last path segment. delete does nothing.
 */
package platforms.Android.tools;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

import norrolio.common.net.FilePrefs;
import norrolio.common.net.PrefsEditor;

public class PreferencesContentProvider119073508 extends ContentProvider {
	/**
	 * Codes 1 to 4 match the bare type paths that update uses; codes 5 to 8 match the same type
	 * names followed by one segment, which query reads as the default value.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	public static final String PREFERENCES_URI = "content://" + "norrolio.Generic_Android.Katoombaa_Kitchen_Chaos".toLowerCase() + ".preferences";

	static {
		uriMatcher.addURI(Uri.parse(PREFERENCES_URI).getAuthority(),
				String.class.getSimpleName(), 1);
		uriMatcher.addURI(Uri.parse(PREFERENCES_URI).getAuthority(),
				Float.class.getSimpleName(), 2);
		uriMatcher.addURI(Uri.parse(PREFERENCES_URI).getAuthority(),
				Integer.class.getSimpleName(), 3);
		uriMatcher.addURI(Uri.parse(PREFERENCES_URI).getAuthority(),
				Long.class.getSimpleName(), 4);

		uriMatcher.addURI(Uri.parse(PREFERENCES_URI).getAuthority(),
				String.class.getSimpleName() + "/*", 5);
		uriMatcher.addURI(Uri.parse(PREFERENCES_URI).getAuthority(),
				Float.class.getSimpleName() + "/*", 6);
		uriMatcher.addURI(Uri.parse(PREFERENCES_URI).getAuthority(),
				Integer.class.getSimpleName() + "/*", 7);
		uriMatcher.addURI(Uri.parse(PREFERENCES_URI).getAuthority(),
				Long.class.getSimpleName() + "/*", 8);
	}

	/**
	 * Derives the key that holds a value's write time, e.g. the timestamp of key score is stored
	 * under __score.timestamp.
	 */
	public static String timestampKey(String key) {
		return String.format("__%s.timestamp", key);
	}

	private FilePrefs store;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.norrolio.prefs.item";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insert simply delegates to update, so it returns the given URI whether or not a value
		// was stored.
		update(uri, values, null, null);
		return uri;
	}

	@Override
	public boolean onCreate() {
		store = new FilePrefs(getContext(), "prefs.content.provider");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor result = null;
		// Returns null without a projection, or when the key has never been written (timestamp
		// -1); projection[0] names the key to read.
		if (projection != null) {
			String key = projection[0];
			MatrixCursor cursor = new MatrixCursor(new String[] { key,
					timestampKey(key) });
			MatrixCursor.RowBuilder row = cursor.newRow();
			long timestamp = store.getLong(timestampKey(key), -1);
			if (timestamp != -1) {
				try {
					// The last segment is the default value, and the text null means no default,
					// e.g. .../Integer/5 reads the key as an int defaulting to 5. A segment that
					// does not parse leads to the NumberFormatException handler, which discards
					// the cursor.
					switch (uriMatcher.match(uri)) {
					case 8:
						row.add(store.getLong(
								key,
								Long.valueOf("null".equals(uri
										.getLastPathSegment()) ? null : Long
										.valueOf(uri.getLastPathSegment()))));
						result = cursor;
						break;
					case 7:
						row.add(store.getInt(key,
								"null".equals(uri.getLastPathSegment()) ? null
										: Integer.valueOf(uri
												.getLastPathSegment())));
						result = cursor;
						break;
					case 6:
						row.add(store.getFloat(key,
								"null".equals(uri.getLastPathSegment()) ? null
										: Float.valueOf(uri.getLastPathSegment())));
						result = cursor;
						break;
					case 5:
						row.add(store.getString(
								key,
								"null".equals(uri.getLastPathSegment()) ? null
										: String.valueOf(uri.getLastPathSegment())));
						result = cursor;
						break;
					// Bare type paths and unmatched URIs leave result null, so the cursor is
					// closed and null is returned.
					default:
					}
				} catch (NumberFormatException nfe) {
					result = null;
				} finally {
					// The timestamp is added even when parsing failed, but in that case the cursor
					// is discarded and closed; a returned cursor stays open for the caller.
					row.add(timestamp);
					if (result == null) {
						cursor.close();
					}
				}
			}
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (uri != null && values != null) {
			PrefsEditor editor = store.edit();
			String key = null;
			// Only the first key of the ContentValues is stored; any others are ignored.
			for (Map.Entry<String, Object> e : values.valueSet()) {
				key = e.getKey();
				break;
			}
			if (key == null) {
				return 0;
			} else {
				// The timestamp is put before the type is checked, but commit is called only on
				// the branches that read a value of the URI's type.
				editor.putLong(timestampKey(key), System.currentTimeMillis());
			}
			switch (uriMatcher.match(uri)) {
			case 4:
				Long longValue = values.getAsLong(key);
				if (longValue != null) {
					editor.putLong(key, longValue).commit();
					return 1;
				}
				break;
			case 3:
				Integer intValue = values.getAsInteger(key);
				if (intValue != null) {
					editor.putInt(key, intValue).commit();
					return 1;
				}
				break;
			case 2:
				Float floatValue = values.getAsFloat(key);
				if (floatValue != null) {
					editor.putFloat(key, floatValue).commit();
					return 1;
				}
				break;
			case 1:
				String stringValue = values.getAsString(key);
				if (stringValue != null) {
					editor.putString(key, stringValue).commit();
					return 1;
				}
				break;
			default:
			}
		}
		// Reached when an argument is null, the URI matches no type path, or no value of the URI's
		// type could be read.
		return 0;
	}

}
