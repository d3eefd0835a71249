/*
 * An InvalidMessageError subtype, so store maps it to InvalidMessageStoreException and keeps its
 * inherited nackReturnedAndStored flag.
 */
package net.zalnoren.hms.endpoint.ws;

public class InvalidRequestHeaderException extends InvalidMessageError {

	private static final long serialVersionUID = 5610081581899663295L;

	/**
	 * @param s
	 */
	public InvalidRequestHeaderException(String s) {
		super(s);
	}

	/**
	 * @param s
	 * @param cause
	 */
	public InvalidRequestHeaderException(String s, Throwable cause) {
		super(s, cause);
	}

}
