/*
 * Copies an org.apache.http POST onto a java.net connection: its headers first, then the entity's
 * content type and body. It reads back the status, the reason phrase and the whole body into a
 * BasicHttpResponse. The connection is disconnected on every path out, including when a write or
 * read throws.
 */
package norrolio.common.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * Executes a POST through HttpsURLConnection, so the platform checks the server's certificate and
 * host name; the reply comes back as an org.apache.http response with the body read into memory.
 */
public class HttpPostClient
{
	public HttpResponse execute(HttpPost post) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(post.getURI().toString()).openConnection();
		try
		{
			connection.setRequestMethod("POST");
			for (Header header : post.getAllHeaders())
			{
				connection.setRequestProperty(header.getName(), header.getValue());
			}
			HttpEntity entity = post.getEntity();
			if (entity != null)
			{
				connection.setDoOutput(true);
				if (entity.getContentType() != null)
				{
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				if (entity.getContentLength() >= 0)
				{
					// A known length sends the body with a fixed Content-Length. A negative
					// length, meaning unknown, keeps the connection's default mode.
					connection.setFixedLengthStreamingMode(entity.getContentLength());
				}
				OutputStream out = connection.getOutputStream();
				try
				{
					entity.writeTo(out);
				}
				finally
				{
					out.close();
				}
			}

			final int status = connection.getResponseCode();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
			// For status 400 and above the body comes from the error stream, which can be null;
			// the response then carries no entity.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null)
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try
				{
					byte[] buf = new byte[8192];
					// Reads in 8192-byte chunks until read returns -1, keeping the whole body in
					// memory.
					for (int len = in.read(buf); len != -1; len = in.read(buf))
					{
						body.write(buf, 0, len);
					}
				}
				finally
				{
					in.close();
				}
				ByteArrayEntity responseEntity = new ByteArrayEntity(body.toByteArray());
				responseEntity.setContentType(connection.getContentType());
				response.setEntity(responseEntity);
			}
			return response;
		}
		finally
		{
			// Runs after the body has been copied, so the returned response no longer depends on
			// the connection.
			connection.disconnect();
		}
	}
}
