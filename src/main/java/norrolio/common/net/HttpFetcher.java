/*
 * Downloads URLs with Apache HttpClient and wraps the results in CachedResponse, keeping a
 * timestamp, entity tag and changed flag for conditional requests. fetch sends a GET, adding
 * If-None-Match when an etag is given, and hands back the unread entity for a 200 or 304 reply;
 * fetchContent calls fetch and turns that entity into a String, decoding the base64 text of a
 * single base64Binary element when the content type is XML. isModified sends a HEAD request and
 * compares Last-Modified with a stored time. Failures are logged through LogUtil when it is
 * enabled.
 */
package norrolio.common.net;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import norrolio.common.logger.LogUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class HttpFetcher {
	/**
	 * When true, response headers are not read, so timestamps stay at the current time, the
	 * caller's etag is passed on, and fetchContent uses an EmptyHeader as content type.
	 */
	private static boolean skipHeaders = false;

	/**
	 * Performs a GET request to the given url
	 * 
	 * @param url
	 *            - address to request
	 * @param client
	 *            - http client (optional), otherwise create new one
	 * @return Http entity from url, <code>null</code> in case of error
	 */
	public static CachedResponse fetch(String url, HttpClient client,
			final String etag) {
		CachedResponse ret = null;
		Header lastUpdateHeader = null;
		Header etagHeader = null;
		final HttpGet request = new HttpGet(url);

		if (client == null) {
			client = new DefaultHttpClient();
		}
		if (etag != null) {
			request.addHeader("If-None-Match", etag);
		}
		HttpResponse response = null;
		try {
			response = client.execute(request);
			if (response == null) {
				return null;
			}
		} catch (Exception e) {
			if (LogUtil.isEnabled()) {
				LogUtil.logException(e, "client.execute() failed");
			}

			return ret;
		}

		HttpEntity entity = response.getEntity();

		StatusLine status = response.getStatusLine();
		// Only 200 and 304 count as success; any other status, or no status line, gives null after
		// the body is drained.
		if (status != null
		// successful response & success with valid data
				&& (status.getStatusCode() == HttpStatus.SC_OK || status
						.getStatusCode() == HttpStatus.SC_NOT_MODIFIED)) {

			if (!skipHeaders) {
				lastUpdateHeader = response.getFirstHeader("Last-Modified");
				etagHeader = response.getFirstHeader("Etag");
			}

			// The timestamp defaults to now and is replaced by Last-Modified only when that header
			// is present and parses.
			long ts = System.currentTimeMillis();
			if (lastUpdateHeader != null && lastUpdateHeader.getValue() != null) {
				try {
					ts = DateUtils.parseDate(lastUpdateHeader.getValue())
							.getTime();
				} catch (DateParseException e) {
					if (LogUtil.isEnabled()) {
						LogUtil.logException(e, "Failed parsing timestamp");
					}
				}
			}

			// A 304 reply marks the response unchanged; its entity is still returned, and
			// fetchContent turns a missing body into "".
			final boolean changed = status.getStatusCode() != 304;
			// Without an Etag header the caller's etag is carried over, so the next request can
			// still send If-None-Match.
			final String responseEtag = (etagHeader != null && etagHeader
					.getValue() != null) ? etagHeader.getValue() : etag;
			// The entity is returned unread; the caller must consume it, as fetchContent does.
			ret = new CachedResponse(entity, ts, responseEtag, changed);
		} else {
			if (LogUtil.isEnabled()) {
				LogUtil.logWithStackTrace("Download failed, status is : "
						+ (status != null ? status.getStatusCode() : "null"));
			}
			// The unused body is read to its end, so the client's connection is freed.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}

	public static boolean isModified(String url, long lastUpdatedTS) {
		// Starting at true makes every failure path, including network errors and a missing or
		// unparseable header, report the resource as modified.
		boolean changed = true;
		try {
			HttpHead head = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient();

			HttpResponse response = httpClient.execute(head);

			StatusLine status = response.getStatusLine();

			if (status != null && status.getStatusCode() == HttpStatus.SC_OK) {
				Header lastUpdateHeader;
				try {
					lastUpdateHeader = response
							.getFirstHeader("Last-Modified");
				} catch (UnsupportedOperationException e) {
					return changed;
				}
				if (lastUpdateHeader == null) {
					if (LogUtil.isEnabled()) {
						LogUtil.logDebug("Head Last-Modified is NULL!");
					}
				} else {
					if (LogUtil.isEnabled()) {
						LogUtil.logDebug("Head Last-Modified: %s",
								lastUpdateHeader.getValue());
					}

					try {
						long ts = DateUtils.parseDate(
								lastUpdateHeader.getValue()).getTime();
						// Only a strictly newer time counts: a server time of 5000 against a
						// stored 5000 gives false, 5001 gives true.
						changed = ts > lastUpdatedTS;
					} catch (DateParseException e) {
					}
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		return changed;
	}

	public static CachedResponse fetchContent(String url, HttpClient client,
			final String etag) {
		CachedResponse ret = null;
		CachedResponse fetch = fetch(url, client, etag);
		if (fetch != null) {
			HttpEntity content = (HttpEntity) fetch.getValue();
			String data = null;
			if (content != null) {
				Header type;
				if (!skipHeaders) {
					type = content.getContentType();
				} else {
					type = new EmptyHeader();
				}

					// The check uses contains, so a type such as application/xml; charset=utf-8
					// also takes the XML path.
					if (type != null && type.getValue().contains("application/xml")) {
						if (LogUtil.isEnabled()) {
							LogUtil.logDebug("Downloaded data is xml, parsing...");
						}
						InputStream in = null;
						try {
							in = new BufferedInputStream(content.getContent());

							DocumentBuilderFactory dbf = DocumentBuilderFactory
									.newInstance();
							if (dbf == null) {
								throw new Exception(
										"Can't get an instance of DocumentBuilderFactory");
							}
							// Keep doctype declarations and entities from being resolved
							try {
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							} catch (ParserConfigurationException e) {
							}
							// This applies even when the parser rejected the doctype feature
							// above, whose exception is ignored.
							dbf.setExpandEntityReferences(false);
							DocumentBuilder db = dbf.newDocumentBuilder();
							if (db == null) {
								throw new Exception(
										"Can't get an instance of DocumentBuilderFactory");
							}
							Document doc = db.parse(in);

							NodeList elements = doc
									.getElementsByTagName("base64Binary");
							// Exactly one base64Binary element with exactly one child node is
							// required; its text is base64-decoded and read as UTF-8, so aGk=
							// becomes hi, and anything else throws and ends in null.
							if (elements.getLength() == 1
									&& elements.item(0).getChildNodes()
											.getLength() == 1) {
								String xmlContents = elements.item(0)
										.getChildNodes().item(0).getNodeValue();
								if (LogUtil.isEnabled()) {
									LogUtil.logDebug("XML Contents: %s",
											xmlContents);
								}
								data = new String(Base64.decode(xmlContents, Base64.DEFAULT),
										"utf-8");
							} else {
								throw new Exception(
										"Cannot find base64Binary element!");
							}
						} catch (Exception e) {
							if (LogUtil.isEnabled()) {
								LogUtil.logException(e, "Failed parsing xml");
							}
							// A parse failure returns null even though fetch succeeded, dropping
							// its timestamp and etag as well.
							return ret;
						} finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
								}
							}
						}
					} else {
						try {
							// Other content is read whole as text, using the entity's declared
							// charset when it has one.
							data = EntityUtils.toString(content);
						} catch (Exception e) {
							if (LogUtil.isEnabled()) {
								LogUtil.logException(e, "Failed reading content");
							}
							return ret;
						}
					}
					if (LogUtil.isEnabled()) {
						LogUtil.logDebug("Got data (timestamp: %d, data: %s)",
								fetch.getTimestamp(), data);
					}
			}

			// A null entity, as a bodiless 304 reply may have, leaves data null, so this keeps the
			// returned value a String.
			if (data == null) {
				data = "";
			}

			ret = new CachedResponse(data, fetch.getTimestamp(),
					fetch.getEtag(), fetch.isChanged());
		}
		return ret;
	}
}
