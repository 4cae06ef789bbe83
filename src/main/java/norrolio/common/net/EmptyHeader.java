/*
 * Fixed HTTP header stub: name and value are constants, and getElements returns null.
 */
package norrolio.common.net;

import org.apache.http.Header;
import org.apache.http.HeaderElement;

final class EmptyHeader implements Header {
	public HeaderElement[] getElements() {
		return null;
	}

	public String getName() {
		return "Test";
	}

	@Override
	public String getValue() {
		return "application/xml";
	}
}
