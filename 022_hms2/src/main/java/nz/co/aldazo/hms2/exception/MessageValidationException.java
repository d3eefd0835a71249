package nz.co.aldazo.hms2.exception;

public class MessageValidationException extends HMSException {
	private static final long serialVersionUID = 3120625167L;

	public MessageValidationException(String message) {
		super(message);
	}
}
