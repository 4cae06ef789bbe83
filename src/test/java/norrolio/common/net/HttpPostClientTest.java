/*
 * Posts to a local https server whose self-made certificate the platform default refuses,
 * expecting SSLException. It then posts again with the default socket factory replaced by
 * TestTls's client context, expecting status 201 and the echoed body. finally blocks restore the
 * factory and stop the server, so later tests see the platform default.
 */
package norrolio.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpPostClientTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void postsToATrustedServerAndRefusesAnUntrustedOne() throws Exception
	{
		TestTls tls = new TestTls(tmp.getRoot());
		HttpsServer server = tls.serve("/echo", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		HttpPost post = new HttpPost(TestTls.url(server, "/echo"));
		post.setEntity(new StringEntity("hello", StandardCharsets.UTF_8));
		try
		{
			try
			{
				new HttpPostClient().execute(post);
				fail("a certificate the platform does not trust was accepted");
			}
			catch (SSLException expected)
			{
			}

			SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.client.getSocketFactory());
			try
			{
				HttpResponse response = new HttpPostClient().execute(post);
				assertEquals(201, response.getStatusLine().getStatusCode());
				// The handler echoes the request body, so the response must hold the posted text.
				assertEquals("hello", EntityUtils.toString(response.getEntity()));
			}
			finally
			{
				HttpsURLConnection.setDefaultSSLSocketFactory(platform);
			}
		}
		finally
		{
			server.stop(0);
		}
	}
}
