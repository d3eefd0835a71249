/*
 * UnableToSendError subtype that InterconnectMessageStore.store maps to
 * TemporaryMessageStoreWriteException, keeping this exception as the cause.
 */
package net.zalnoren.hms.endpoint.ws;

public class TemporaryError extends UnableToSendError {

	private static final long serialVersionUID = 2909053464852122335L;

	/**
	 * @param s
	 */
	public TemporaryError(String s) {
		super(s);
	}

	/**
	 * @param s
	 * @param cause
	 */
	public TemporaryError(String s, Throwable cause) {
		super(s, cause);
	}

}
