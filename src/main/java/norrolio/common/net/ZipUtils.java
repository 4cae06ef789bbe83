/*
 * Writes one file into a new zip archive as a single named entry, replacing any existing file at
 * the archive path.
 */
package norrolio.common.net;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	
	/**
	 * entryName becomes the path stored inside the archive, for example "logs/app.txt";
	 * IOExceptions propagate to the caller after the streams are closed.
	 */
	public static void zipFile(
			File fileToZip, File zipLocation, String entryName) throws IOException {
		    ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(
		    		new FileOutputStream(zipLocation)));
		    
		    try {
		        zipOut.putNextEntry(new ZipEntry(entryName));

		        byte[] buf = new byte[8192];
		        // Writes fileToZip as a single entry named entryName.
		        InputStream in = new FileInputStream(fileToZip);
		        try {
		            int len = in.read(buf, 0, buf.length);
		            while (len != -1) {
		            	zipOut.write(buf, 0, len);
		                len = in.read(buf, 0, buf.length);
		            }
		        }
		        finally {
		        	in.close();
		        }
		        zipOut.closeEntry();
		    }
		    finally {
		    	// Closing the zip stream finishes the archive and closes the underlying file; it
		    	// runs even when an earlier step throws.
		    	zipOut.close();
		    }
		  }


}
