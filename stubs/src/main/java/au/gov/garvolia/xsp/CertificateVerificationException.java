// Stand-in for the XSP library's CertificateVerificationException (not on Maven Central).
package au.gov.garvolia.xsp;

public class CertificateVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertificateVerificationException(String message) {
		super(message);
	}

	public CertificateVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
