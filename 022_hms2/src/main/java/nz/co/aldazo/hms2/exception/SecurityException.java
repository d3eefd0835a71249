package nz.co.aldazo.hms2.exception;

public class SecurityException extends HMSException {
	private static final long serialVersionUID = 2654010502L;

	public SecurityException(String message) {
		super(message);
	}

	public SecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
