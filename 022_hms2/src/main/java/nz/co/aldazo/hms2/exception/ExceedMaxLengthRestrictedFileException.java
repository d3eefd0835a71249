package nz.co.aldazo.hms2.exception;

public class ExceedMaxLengthRestrictedFileException extends RestrictedFileException {
	private static final long serialVersionUID = 3024269058L;

	public ExceedMaxLengthRestrictedFileException(String message) {
		super(message);
	}
}
