package nz.co.aldazo.hms2.exception;

public class UnknownUsernameException extends HMSException {
	private static final long serialVersionUID = 3615154157L;

	public UnknownUsernameException(String message) {
		super(message);
	}
}
