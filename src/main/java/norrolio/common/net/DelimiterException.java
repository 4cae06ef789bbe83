/*
 * Signals that a set element contains the comma that joinSet uses as separator.
 */
package norrolio.common.net;

public final class DelimiterException extends Exception{
	
	public DelimiterException() {
		super("Set<Seting> entry cannot contain delimiter: ','");
	}

}
