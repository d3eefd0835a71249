package nz.co.aldazo.hms2.exception;

public class MessageParsingException extends HMSException {
	private static final long serialVersionUID = 1261183956L;

	public MessageParsingException(String message) {
		super(message);
	}
}
