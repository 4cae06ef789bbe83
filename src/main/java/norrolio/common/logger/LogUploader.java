package norrolio.common.logger;

import java.io.File;

/**
 * Contract: return true only when the file was received by the server.
 */
public interface LogUploader {

	// Uploads the log file to the server; blocks until the upload is completed.
	public abstract boolean upload(File file);

}
