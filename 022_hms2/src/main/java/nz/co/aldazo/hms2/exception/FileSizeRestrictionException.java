package nz.co.aldazo.hms2.exception;

public class FileSizeRestrictionException extends HMSException {
	private static final long serialVersionUID = 236236029L;

	public FileSizeRestrictionException(String message) {
		super(message);
	}
}
