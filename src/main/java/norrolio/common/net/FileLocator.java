/*
 * Resolves a file name to app-specific external storage or internal storage, then writes a stream
 * to that file or opens it for reading. writeFile and openFile both go through getFile, so a file
 * written with one forceInternal value is only found again when opened with the same value and
 * name. getFile turns every failure into null, and the other methods log and return false or null
 * instead of throwing.
 */
package norrolio.common.net;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import norrolio.common.logger.LogUtil;
import norrolio.gameconsole.services.ServiceHelper;

public class FileLocator {

	/**
	 * External storage is chosen only when forceInternal is false and the storage state is
	 * MEDIA_MOUNTED; otherwise the file comes from the context's internal files directory. Any
	 * Throwable, including the permission error below, makes this return null.
	 */
	public static File getFile(Context context, String fileName, boolean forceInternal) {
		File file;
		try {
			String externalStorageState = Environment.getExternalStorageState();
			if (!forceInternal && Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
				if (ServiceHelper.hasPermission(context, context.getPackageName(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
					File sdcard = Environment.getExternalStorageDirectory();
					// For package com.example and fileName "a.xml" this resolves to <external
					// dir>/Android/data/com.example/files/a.xml; mkdirs creates the directory on
					// first use and its result is not checked.
					file = new File(sdcard, String.format("Android/data/%s/files", context.getPackageName()));
					file.mkdirs();
					file = new File(file, fileName);
				} else {
					// Thrown inside the try, so the catch below turns it into a null return rather
					// than reaching the caller.
					throw new SecurityException("You must have android.permission.WRITE_EXTERNAL_STORAGE to use getFile() with external storage!");
				}
			} else {
				file = context.getFileStreamPath(fileName);
			}
			return file;
		} catch (Throwable e) {
			return null;
		}
	}

	 /**
     * Stores the specified InputStream to disk.
     * @param context The context used to get the file
     * @param fileName name of the file to write
     * @param inputStream InputStream to read
     * @return True if store succeeded, false otherwise
     */
    public static boolean writeFile(final Context context, final String fileName,
    						InputStream inputStream, boolean forceInternal) {
            // Stays false unless every step through the flush succeeds; it is the method's only
            // success path.
            boolean callSucceeded = false;
            File outFile = null;
            BufferedOutputStream fileOut = null;
        	try {
        		outFile = getFile(context, fileName, forceInternal);
        		
        		if (outFile == null) {
        			if (LogUtil.isEnabled()) {
        				LogUtil.logError("Cannot get access to file %s", fileName);
        			}
        			return false;
        		}
                // Removing an old copy first means leftover bytes from a longer previous file
                // cannot survive; if delete fails, createNewFile is skipped and FileOutputStream
                // truncates the file instead.
                if (outFile.exists()) {
                        outFile.delete();
                }
                if (!outFile.exists() && !outFile.createNewFile()) {
                    // failed to write!
                	if (LogUtil.isEnabled()) {
                        LogUtil.logWithStackTrace("The file '%s' cannot be created.", fileName);
                    }
                    return false;
                }
                try {
					fileOut = new BufferedOutputStream(new FileOutputStream(outFile));
				} catch (IOException e) {
					if (LogUtil.isEnabled()) {
                        LogUtil.logException(e, "The file '%s' cannot be created.", fileName);
                    }
                    return false;
                }

                // A 32 KiB chunk is copied per read; the loop ends when read returns -1 at end of
                // stream.
                byte[] buffer = new byte[32 * 1024]; // 32k
                int readCount;
                // The input stream is read to its end but never closed here, so closing it stays
                // with the caller.
                while((readCount = inputStream.read(buffer)) > 0) {
                        fileOut.write(buffer, 0, readCount);
                }

                // flush to disk before returning success
                fileOut.flush();
                if (LogUtil.isEnabled()){
                    LogUtil.logDebug("The file '%s' has been succesfully written to: %s ", fileName, outFile.getAbsolutePath());
                }
                callSucceeded = true;
                
        } catch (Exception ex) {
                // A failed copy deletes the partly written file so a truncated file is not left
                // behind; the log notes whether deletion worked.
                if (outFile != null) {
                	boolean fileDeleted = outFile.delete();
	                if (LogUtil.isEnabled()) {
	                	LogUtil.logException(ex, "File '%s' write failed, file " + (fileDeleted ? "was deleted." : "was not deleted."), fileName);
	                }
                }
                else {
                	if (LogUtil.isEnabled()) {
                		LogUtil.logException(ex,"File '%s' write failed, outFile is null!", fileName);
                	}
                }
        } finally {
                // Closing in finally releases the file handle on both success and failure; a close
                // error is only logged and does not change the returned result.
                if (fileOut != null) {
                        try {
							fileOut.close();
							fileOut = null;
						} catch (IOException e) {
							if (LogUtil.isEnabled()) {
	                            LogUtil.logError("Could not close output stream when attempted to write file '%s'", fileName);
	                        }
						}
                }
        }
        return callSucceeded;
    }
    
    /**
     * Returns null when the file cannot be resolved, does not exist or cannot be opened; otherwise
     * the caller owns the returned stream and must close it.
     */
    public static InputStream openFile(Context context, String fileName, boolean forceInternal){
        InputStream is = null;
        File outFile = getFile(context, fileName, forceInternal);
	        if (outFile != null && outFile.exists()) {
	            try {
                    is = new FileInputStream(outFile);
                    } catch (FileNotFoundException e){
	                if (LogUtil.isEnabled()) {
                        LogUtil.logException(e, "Cannot create FileInputStream for file '%s'.", fileName);
	                }
            }
        } else {
                if (LogUtil.isEnabled()) {
                    LogUtil.logError("The file '%s' does not exist or cannot be opened.", fileName);
                }
        }
        return is;
    }
}
