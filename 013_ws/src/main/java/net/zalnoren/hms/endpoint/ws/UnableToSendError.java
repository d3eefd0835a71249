package net.zalnoren.hms.endpoint.ws;

/**
 * Error for "Unable To Send".
 */
public class UnableToSendError extends Exception {

	private static final long serialVersionUID = 1861649306206226080L;

	/**
	 * @param s
	 */
	public UnableToSendError(String s) {
		super(s);
	}

	/**
	 * @param s
	 * @param cause
	 */
	public UnableToSendError(String s, Throwable cause) {
		super(s, cause);
	}

}
