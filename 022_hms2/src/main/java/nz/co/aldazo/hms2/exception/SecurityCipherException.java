package nz.co.aldazo.hms2.exception;

public class SecurityCipherException extends HMSException {
	private static final long serialVersionUID = 1449195149L;

	public SecurityCipherException(String message) {
		super(message);
	}
}
