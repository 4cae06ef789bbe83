/*
 * Uploads a log file over HTTPS as a zip. upload packs the given file into a temporary archive
 * with a random UUID name and POSTs the archive bytes through HttpPostClient. It reports success
 * only when the server answers 200 with a JSON body whose boolean "d" is true. Any exception along
 * the way is logged and turns into false, and the temporary archive is deleted once the method
 * exits, whatever the outcome.
 */
package norrolio.common.logger;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import norrolio.common.net.FileLocator;
import norrolio.common.net.HttpPostClient;
import norrolio.common.net.StreamUtils;
import norrolio.common.net.ZipUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.json.JSONObject;

public class HttpLogUploader implements LogUploader
{
		private final String uploadUrl;
		private Application context;
		
		public HttpLogUploader(final Application context, final String uploadUrl)
		{
			if (context == null || uploadUrl == null)
			{
				throw new IllegalArgumentException("Arguments must not be null! context = " + context + " uploadUrl = " + uploadUrl);
			}
			if (!uploadUrl.toLowerCase().startsWith("https"))
			{
				throw new IllegalArgumentException("uploadUrl must start with https");
			}
			
			this.context = context;
			this.uploadUrl = uploadUrl;
	
			LogUtil.logDebug("Created SSLAcceptAllLogSyncUploader with url: %s", uploadUrl);
		}
		
		@Override
		public boolean upload(File file)
		{
			boolean result = false;
			
			if (file == null)
			{
				LogUtil.logError("Log file data cannot be null");
				return result;
			}
			FileInputStream fileInputStream = null;
			File tempFile = null;
			try
			{
				// Each call gets its own UUID-named archive; a null from FileLocator ends the
				// upload with false.
				tempFile = FileLocator.getFile(context, UUID.randomUUID().toString(), false);
				
				if (tempFile != null)
				{
					// The archive holds one entry named log.txt, whatever the source file is
					// called.
					ZipUtils.zipFile(file, tempFile, "log.txt");
				}
				else
				{
					LogUtil.logError("Unable to create zip file!");
					return result;
				}
	
				
				// A zero-length archive means zipping produced nothing, so nothing is sent.
				if (tempFile.isFile() && tempFile.length() == 0)
				{
					LogUtil.logError("Zip file is empty, ZipUtils.CreateZip() has failed!");
					return result;
				}

				//Read result file
				fileInputStream = new FileInputStream(tempFile);
				//Create HTTP post
				HttpPost httpPost = new HttpPost(this.uploadUrl);
				
				// Attach file in post
				FileEntity fileEntity = new FileEntity(tempFile, "binary/octet-stream");
				httpPost.setEntity(fileEntity);
				
				HttpPostClient httpClient = new HttpPostClient();
				// Sends synchronously, so upload blocks until the server answers or an exception
				// is raised.
				HttpResponse response = httpClient.execute(httpPost);
				
				if (response != null)
				{
					// http status code
					StatusLine statusLine = response.getStatusLine();
					if (statusLine != null && statusLine.getStatusCode() == HttpStatus.SC_OK)
					{
						HttpEntity entity = response.getEntity();
						
						if (entity != null)
						{
							String responseText = StreamUtils.readAll(entity.getContent());
							LogUtil.logDebug("sendLogFile() received response from server: %s", responseText);
							JSONObject json = new JSONObject(responseText);
							// getBoolean throws JSONException when "d" is absent or not a boolean,
							// and the catch below turns that into a false result.
							boolean success = json.getBoolean("d");
							if (success)
							{		
								result = true;
							}
							else
							{
								LogUtil.logError("Upload failure, server returned: %s", json.toString());
							}
						}
						else
						{
							LogUtil.logError("Upload failure, response is null!");
						}
					}
					else
					{
						LogUtil.logError("Unable to upload, bad http status code: %d", statusLine.getStatusCode());
					}
				}
				
			}
			catch (Exception e)
			{
				LogUtil.logException(e, "Unable to upload log file");
			}
			finally
			{
				// Make sure the file is closed.
				if (fileInputStream != null)
				{
					try {
						fileInputStream.close();
					} catch (IOException e) {}
				}
				// The archive is removed whatever the outcome, while the source file passed in is
				// left untouched.
				if (tempFile != null && tempFile.exists())
				{
					tempFile.delete();
				}
			}
			
			return result;
		}

}
