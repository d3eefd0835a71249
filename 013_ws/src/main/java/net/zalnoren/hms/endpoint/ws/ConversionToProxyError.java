package net.zalnoren.hms.endpoint.ws;

/**
 * Error from conversion to proxy.
 */
public class ConversionToProxyError extends Exception {

	private static final long serialVersionUID = 1652644631744824116L;

	/**
	 * @param s
	 */
	public ConversionToProxyError(String s) {
		super(s);
	}

	/**
	 * @param s
	 * @param cause
	 */
	public ConversionToProxyError(String s, Throwable cause) {
		super(s, cause);
	}

}
