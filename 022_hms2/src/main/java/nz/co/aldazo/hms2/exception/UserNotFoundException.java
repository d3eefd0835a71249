package nz.co.aldazo.hms2.exception;

public class UserNotFoundException extends HMSException {
	private static final long serialVersionUID = 1083469696L;

	public UserNotFoundException(String message) {
		super(message);
	}
}
