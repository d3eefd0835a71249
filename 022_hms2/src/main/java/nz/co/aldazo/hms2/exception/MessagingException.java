package nz.co.aldazo.hms2.exception;

public class MessagingException extends HMSException {
	private static final long serialVersionUID = 3052937965L;

	public MessagingException(String message) {
		super(message);
	}
}
