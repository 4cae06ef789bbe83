/*
 * Runs HttpFetcher.fetchContent against a plain http server on the loopback address. One handler
 * picks the body by path: /xml wraps base64 of VARS, with its value 1 changed to 2, in a
 * base64Binary element; /doctype sends XML with an internal entity; /json and every other path
 * send VARS as is, typed as JSON only on /json. Every 200 answer carries the ETag "v1", and a
 * request whose If-None-Match is that tag gets 304 with no body.
 */
package norrolio.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpFetcherTest
{
	private static final String VARS = "{\"d\":[{\"Name\":\"UPDATE_IS_MANDATORY\",\"Value\":1}]}";
	private HttpServer server;

	@Before
	public void serve() throws Exception
	{
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String type = null;
			String body;
			if (path.equals("/xml"))
			{
				type = "application/xml; charset=utf-8";
				body = "<base64Binary xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">"
						+ Base64.encodeToString(VARS.replace("1}", "2}").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)
						+ "</base64Binary>";
			}
			else if (path.equals("/doctype"))
			{
				type = "application/xml";
				body = "<!DOCTYPE x [<!ENTITY e \"e30=\">]><base64Binary>&e;</base64Binary>";
			}
			else
			{
				// Other paths, such as /plain, get no Content-Type header at all.
				type = path.equals("/json") ? "application/json" : null;
				body = VARS;
			}
			if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
			{
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(304, -1);
			}
			else
			{
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				if (type != null)
				{
					exchange.getResponseHeaders().set("Content-Type", type);
				}
				exchange.getResponseHeaders().set("ETag", "\"v1\"");
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void fetchesBodyThenNotModifiedOnTheStoredEtagThenBase64Xml()
	{
		CachedResponse first = HttpFetcher.fetchContent(url("/json"), null, null);
		assertEquals(VARS, first.getValue());
		assertEquals("\"v1\"", first.getEtag());
		assertTrue(first.isChanged());

		// Passing the stored ETag returns an unchanged response with an empty value and the same
		// tag.
		CachedResponse again = HttpFetcher.fetchContent(url("/json"), null, first.getEtag());
		assertFalse(again.isChanged());
		assertEquals("", again.getValue());
		assertEquals("\"v1\"", again.getEtag());

		// The base64 inside the XML body is decoded back to the JSON text.
		assertEquals(VARS.replace("1}", "2}"), HttpFetcher.fetchContent(url("/xml"), null, null).getValue());
	}

	@Test
	public void keepsABodyWithoutContentTypeAndRefusesXmlWithADoctype()
	{
		assertEquals(VARS, HttpFetcher.fetchContent(url("/plain"), null, null).getValue());
		// XML with a DOCTYPE gives null instead of a value.
		assertNull(HttpFetcher.fetchContent(url("/doctype"), null, null));
	}
}
