package nz.co.aldazo.hms2.exception;

public class EncryptionException extends SecurityException {
	private static final long serialVersionUID = 1829869700L;

	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
