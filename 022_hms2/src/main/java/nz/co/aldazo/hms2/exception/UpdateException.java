package nz.co.aldazo.hms2.exception;

public class UpdateException extends RuntimeException {
	private static final long serialVersionUID = 2669382801L;

	public UpdateException(String message) {
		super(message);
	}

	public UpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
