package nz.co.aldazo.hms2.exception;

public class ProfileException extends RuntimeException {
	private static final long serialVersionUID = 1034769250L;

	public ProfileException(String message) {
		super(message);
	}
}
