/*
 * Stores string keys and values in a private app file, reading it fully into a sorted in-memory
 * map at construction and rewriting the whole file on each save. Typed getters parse the stored
 * string on every call and return the caller's default when the key is absent or, except for
 * booleans, the text does not parse. Changes go through the PrefsEditor returned by edit; saveAll
 * merges a map of entries into memory before writing. String sets are stored as one comma-joined
 * value through joinSet and splitSet.
 */
package norrolio.common.net;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FilePrefs{
	
	private final String fileName;
	private final Map<String,String> values;
	private final Context context;
	
	public FilePrefs(Context context, String fileName){
		values = new TreeMap<String, String>();
		this.context = context;
		// The name gets a .pref suffix, so WakeLockMonitor's store lives in
		// MonitoredPartialWakeLock.pref.
		this.fileName = fileName + ".pref";
		load();
	}
	
	public synchronized boolean contains(final String key){
		// A null key gives false here, which keeps it away from the TreeMap, whose lookups with
		// natural ordering throw on null.
		return key!=null?values.containsKey(key):false;
	}
	
	public boolean getBoolean(final String key, final boolean defValue){
		boolean ret = defValue;
		try{
			if (contains(key)){
				// parseBoolean never throws, so any stored text other than true, ignoring case,
				// gives false instead of defValue.
				ret = Boolean.parseBoolean(values.get(key));
			}
		}catch(NumberFormatException e){
			Log.w("FilePref", "Key: '" + key + "' requested as boolean, but value was not in the correct format, returning default value instead");
		}
		return ret;
	}
	
	public float getFloat(final String key, final float defValue){
		float ret = defValue;
		try{
			if (this.contains(key)){
				ret = Float.parseFloat(this.values.get(key));
			}
		}catch(NumberFormatException e){
			Log.w("FilePref", "Key: '" + key + "' requested as float, but value was not in the correct format. Returning default value instead");
		}
		return ret;
	}
	
	public int getInt(final String key, final int defValue){
		int ret = defValue;
		try{
			if (this.contains(key)){
				// A value out of int range, such as 3000000000, fails to parse and falls back to
				// defValue with a warning.
				ret = Integer.parseInt(this.values.get(key));
			}
		}catch(NumberFormatException e){
			Log.w("FilePref", "Key: '" + key + "' requested as int, but value was not in the correct format. Returning default value instead");
		}
		return ret;
	}
	
	public long getLong(final String key, final long defValue){
		long ret = defValue;
		try{
			if (this.contains(key)){
				ret = Long.parseLong(this.values.get(key));
			}
		}catch(NumberFormatException e){
			Log.w("FilePref", "Key: '" + key + "' requested as long, but value was not in the correct format, returning default value instead");
		}
		return ret;
	}
	
	public String getString(final String key, final String defValue){
		String ret = defValue;
		if (this.contains(key)){
			ret = this.values.get(key);
		}
		return ret;
	}
	
	public Set<String> getStringSet(String key){
		Set<String> ret = new HashSet<String>();
		if (contains(key)){
			// An absent key gives an empty HashSet and a stored key gives the TreeSet from
			// splitSet, so the set type and order differ between the two cases.
			ret = splitSet(values.get(key));
		}
		return ret;
	}
	
	public PrefsEditor edit(){
		return new PrefsEditorImpl(this);
	}
	
	/*
	 * Synchronously loads preference file to runtime memory
	 */
	private synchronized void load(){
		// Clearing first means a missing file leaves the store empty, and a read that fails
		// partway keeps only the entries read before the failure.
		this.values.clear();
		File f =  FileLocator.getFile(this.context, this.fileName, true);
            if (f != null && f.exists())
            {
                
                try {
                    final FileInputStream inputStream = this.context.openFileInput(this.fileName);
                    if (inputStream != null)
                    {
                        final DataInputStream dataStream = new DataInputStream(inputStream);
                        try
                        {
                            while( dataStream.available() > 0 )
                            {
                                // Java evaluates arguments left to right, so the key is read
                                // before its value; each is a 4-byte length followed by that many
                                // bytes.
                                this.values.put(readString(dataStream), readString(dataStream));
                            }
                        }
                        finally
                        {
                            inputStream.close();
                        }
                    }
                    else
                    {
                        throw new IOException("Return FileInputStream for file: '" + this.fileName + "' is null!");
                    }                    
                }
                catch (final IOException e) {
                    Log.e("FilePref", "Unable to load preferences: '" + this.fileName + "'" , e);
                }
            }
	}
	
	/*
	 * Synchronously saves preferences to file
	 */
	synchronized void saveAll(final Map valuesToPut){
		if (valuesToPut  != null){
			for(Object e : valuesToPut.entrySet()){
				Entry<String, String> entry = (Entry<String, String>)e; 
				values.put(entry.getKey(), entry.getValue());
			}
		}
		
		FileOutputStream outputStream = null;
		try{
			// MODE_PRIVATE replaces the file, so every entry in memory is written again, in key
			// order.
			outputStream = this.context.openFileOutput(this.fileName, Context.MODE_PRIVATE);
			final DataOutputStream dataStream = new DataOutputStream(outputStream);	
            for (Object entry : values.entrySet())
            {
                
                final String key = ((Entry<String, String>)entry).getKey();
                final String val = ((Entry<String, String>)entry).getValue();
                writeString(dataStream, key);
                writeString(dataStream, val);
            }			
		}
		catch(final IOException e)
		{
			Log.e("FilePref", "Unable to save preferences: '" + this.fileName + "'" , e);
		}
		finally
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();					
				}
				catch(final IOException e)
				{
					Log.w("FilePref", "Unable to close file stream for: '" + this.fileName + "', data may be lost");
				}				
			}
		}				
	}
	
	private static final String readString(DataInputStream dataStream) throws IOException
	{
		final int len = dataStream.readInt();
		final byte[] buffer = new byte[len];
		dataStream.readFully(buffer);
		// Bytes are decoded with the platform default charset, the same one writeString uses to
		// encode them.
		return new String(buffer);
	}
	
	private static final void writeString(DataOutputStream dataStream, String data) throws IOException
	{
		final byte[] buffer = data.getBytes();
		dataStream.writeInt(buffer.length);
		// For example "abc" is stored as the int 3 followed by its three bytes.
		dataStream.write(buffer);
	}
	
	/**
	 * Elements are joined in the set's iteration order, so {a, b} becomes "a,b"; a null or empty
	 * set gives "", and an element holding a comma throws DelimiterException.
	 */
	static final String joinSet(Set set) throws DelimiterException{
		StringBuilder sb = new StringBuilder();
		if (set != null){
			boolean isFirst = true;
			for(Object element : set){
				if (isFirst){
					isFirst = false;
				}
				else{
					sb.append(',');
				}
				if (((String)element).contains(Character.toString(','))){
					throw new DelimiterException();
				}
				sb.append((String)element);
			}
		}
		return sb.toString();
	}
	
	private static final Set splitSet(String value){
		Set set = new TreeSet();
		// An empty value is the empty set.
		if (value != null && value.length() > 0){	
			// String.split drops trailing empty parts, so "a,," reads back as {a}, and a set
			// holding only "" is saved as "" and reads back with no elements.
			String elements[] = value.split(Character.toString(','));
			for(String element : elements){
				set.add(element);
			}
		}
		return set;
	}
}
