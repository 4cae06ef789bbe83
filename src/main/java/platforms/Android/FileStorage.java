/*
 * Static helpers that read, write, delete and probe files in the app-private storage of a shared
 * Android Context; setContext must come first.
 */
package platforms.Android;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStorage {
	private static Context context = null;
	
	public static void setContext(Context c) {
		context = c;
	}

	public static Context getContext() {
		return context;
	}

	public static void writeFile(String filename, byte[] data) throws IOException {
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Returns null if opening or reading fails, including a missing file; the buffer is sized from
	 * available().
	 */
	public static byte[] readFile(String filename) {
		byte[] data;
		try {
			FileInputStream in = context.openFileInput(filename);
			try {
				data = new byte[in.available()];
				in.read(data);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			data = null;
		}
		return data;
	}

	public static void deleteFile(String filename) {
		context.deleteFile(filename);
	}

	/**
	 * Opening decides; a failed close still counts as present.
	 */
	public static boolean fileExists(String filename) {
		try {
			FileInputStream in = context.openFileInput(filename);
			try {
				in.close();
			} catch (IOException ex) { }
			return true;
		} catch (FileNotFoundException ignored) {
			return false;
		}
	}
}
