/*
 * UnableToSendError subtype that InterconnectMessageStore.store maps to
 * ServiceUnavailableMessageStoreWriteException, keeping this exception as the cause.
 */
package net.zalnoren.hms.endpoint.ws;

public class ServiceUnavailableError extends UnableToSendError {

	private static final long serialVersionUID = -6598620063918468852L;

	/**
	 * @param s
	 */
	public ServiceUnavailableError(String s) {
		super(s);
	}

	/**
	 * @param s
	 * @param cause
	 */
	public ServiceUnavailableError(String s, Throwable cause) {
		super(s, cause);
	}

}
