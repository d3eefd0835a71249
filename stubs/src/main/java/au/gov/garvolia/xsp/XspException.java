// Stand-in for the XSP library's XspException (not on Maven Central).
package au.gov.garvolia.xsp;

public class XspException extends Exception {

	private static final long serialVersionUID = 1L;

	public XspException(String message) {
		super(message);
	}

	public XspException(String message, Throwable cause) {
		super(message, cause);
	}
}
