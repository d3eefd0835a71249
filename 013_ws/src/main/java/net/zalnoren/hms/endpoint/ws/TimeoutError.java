/*
 * UnableToSendError subtype that InterconnectMessageStore.store maps to
 * TimeoutMessageStoreWriteException, keeping this exception as the cause.
 */
package net.zalnoren.hms.endpoint.ws;

public class TimeoutError extends UnableToSendError {

	private static final long serialVersionUID = 5956423395512944302L;

	/**
	 * @param s
	 */
	public TimeoutError(String s) {
		super(s);
	}

	/**
	 * @param s
	 * @param cause
	 */
	public TimeoutError(String s, Throwable cause) {
		super(s, cause);
	}
}
