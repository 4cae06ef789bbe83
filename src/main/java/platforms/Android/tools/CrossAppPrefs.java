/*
 * Shares typed preference values with other installed packages through their preference content
 * providers. forEachProvider finds the matching providers and hands each URI to a visitor. The
 * setters write one value to every provider through an UpdateAction. The getters visit every
 * provider with a RowQuery, then write any value found back to the providers that visitor
 * collected. All public methods are synchronized, so on one instance the shared values field and
 * the cached package list are never used by two of them at once.
 */
package platforms.Android.tools;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import norrolio.gameconsole.services.ValueReader;

public class CrossAppPrefs {
	/**
	 * Cached result of the last package scan, which forEachProvider refreshes at most once every
	 * 15 seconds.
	 */
	private List installedPackages = new ArrayList();
	/**
	 * Zero at construction, so the first forEachProvider call always rescans.
	 */
	private long lastRefresh = 0;
	
	Context context;
	
	ContentValues values = new ContentValues();
	
	public CrossAppPrefs(Application app) {
		this.context = app;			
	}

	/**
	 * Clears the shared values, puts the single key through the writer and visits every provider;
	 * the returned count is whatever the UpdateAction left in the one-element array.
	 */
	private int writeAndNotify(ValueWriter w, String key, Object value, String typeName) {
		final int[] count = new int[1];
		values.clear();
		w.putValue(values, key, value);
		forEachProvider(new UpdateAction(this, count, typeName));
		return count[0];
	}

	/**
	 * Returns the value found by the RowQuery, or defaultValue when none was found. A found value
	 * is written back to the URIs the query collected, and providers that throw
	 * IllegalArgumentException are skipped.
	 */
	private Object resolveValue(final String key, final String typeName, final Object defaultValue, final ValueReader reader, final ValueWriter writer) {
		final ArrayList providers = new ArrayList();
		ValueHolder value = new ValueHolder(null);
		long[] timestamp = new long[1];
		// for each provider
		forEachProvider(new RowQuery(this, typeName, defaultValue, key, timestamp, value, reader, providers));
		// if value not null, write it to the collected providers
		if (value.getValue() != null) {
			values.clear();
			writer.putValue(values, key, value.getValue());
			for (Iterator j = providers.iterator(); j.hasNext();) {
				Uri provider = (Uri) j.next();
				try {
					context.getContentResolver().update(
							Uri.withAppendedPath(provider, typeName),
							values,
							null,
							null);
				} catch (IllegalArgumentException iae) {
					// ignore providers that reject the update
				}
			}
		} else {
			value.setValue(defaultValue);
		}
		return value.getValue();
	}
	
	private void forEachProvider(UriVisitor visitor) {
		// refresh providers if timeout passed
		if ((System.currentTimeMillis() - lastRefresh) >= 1000 * 15) {
			PackageManager pm = context.getPackageManager();
			installedPackages.clear();
			// GET_PROVIDERS makes each PackageInfo carry the providers array that is read below; a
			// null result leaves the cache empty until the next refresh.
			List packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
			if (packages != null) {
				installedPackages.addAll(packages);
			}
			lastRefresh = System.currentTimeMillis();
		}
		
		// for each installed package, find a valid provider
		for (Iterator i = installedPackages.iterator(); i.hasNext(); ) {
			PackageInfo info = (PackageInfo)i.next();
			if (info.packageName == null) {
				continue;
			}
			// this is where we validate the package name
			if (!info.packageName.contains("norrolio")) {
				continue;
			}
			// only share preferences with packages signed by the same certificate as this one
			if (context.getPackageManager().checkSignatures(context.getPackageName(), info.packageName) != PackageManager.SIGNATURE_MATCH) {
				continue;
			}
			
			if (info.providers == null) {
				// no providers
				continue;
			}
			
			// check if it has our provider
			String authority = info.packageName.toLowerCase() + ".preferences";
			for (ProviderInfo provider: info.providers) {
				if (provider.authority.equals(authority)) {
					// we have the provider; add it to visitor
					try {
						// A SecurityException from one provider is swallowed, so the remaining
						// packages are still visited.
						visitor.visit(Uri.parse("content://" + authority));
					} catch (SecurityException e) {}
				}
			}
		}
	}

	public synchronized int getInt(String key, int defaultValue) {
		// The type names equal Integer.class.getSimpleName() and its siblings, which the provider
		// uses as its URI paths; the cast unboxes the returned object.
		return (Integer)resolveValue(key, "Integer", defaultValue, intReader, intWriter);		
	}

	public synchronized long getLong(String key, long defaultValue) {
		return (Long)resolveValue(key, "Long", defaultValue, longReader, longWriter);		
	}

	public synchronized String getString(String key, String defaultValue) {
		return (String)resolveValue(key, "String", defaultValue, stringReader, stringWriter);
	}

	public synchronized int setInt(String key, int value) {
		return writeAndNotify(intWriter, key, value, "Integer");
	}
	
	public synchronized int setLong(String key, long value) {
		return writeAndNotify(longWriter, key, value, "Long");
	}

	public synchronized int setString(String key, String value) {
		return writeAndNotify(stringWriter, key, value, "String");
	}

	private final ValueWriter intWriter = new IntegerValues(this);
	private final ValueWriter longWriter = new LongValues(this);
	private final ValueWriter floatWriter = new FloatValues(this);
	private final ValueWriter stringWriter = new StringValues(this);
	private final ValueReader intReader = new IntegerCursorReader(this);
	private final ValueReader longReader = new LongCursorReader(this);
	private final ValueReader floatReader = new FloatCursorReader(this);
	private final ValueReader stringReader = new StringCursorReader(this);
}
