package nz.co.aldazo.hms2.exception;

public class RestrictedFileException extends HMSException {
	private static final long serialVersionUID = 1121636898L;

	public RestrictedFileException(String message) {
		super(message);
	}
}
