package net.zalnoren.hms.endpoint.ws;

/**
 * Error from conversion to endpoint.
 */
public class ConversionToEndpointError extends Exception {

	private static final long serialVersionUID = 7412254818637724907L;

	/**
	 * @param s
	 */
	public ConversionToEndpointError(String s) {
		super(s);
	}

	/**
	 * @param s
	 * @param cause
	 */
	public ConversionToEndpointError(String s, Throwable cause) {
		super(s, cause);
	}

}
