package nz.co.aldazo.hms2.exception;

public class MessagingExpiryException extends HMSException {
	private static final long serialVersionUID = 3099117820L;

	public MessagingExpiryException(String message) {
		super(message);
	}
}
