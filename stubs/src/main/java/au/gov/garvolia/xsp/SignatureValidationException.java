// Stand-in for the XSP library's SignatureValidationException (not on Maven Central).
package au.gov.garvolia.xsp;

public class SignatureValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureValidationException(String message) {
		super(message);
	}
}
