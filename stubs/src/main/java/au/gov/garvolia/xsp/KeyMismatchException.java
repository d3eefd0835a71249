// Stand-in for the XSP library's KeyMismatchException (not on Maven Central).
package au.gov.garvolia.xsp;

public class KeyMismatchException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyMismatchException(String message) {
		super(message);
	}
}
