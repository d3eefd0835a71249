package nz.co.aldazo.hms2.exception;

public class MessageStoreException extends HMSException {
	private static final long serialVersionUID = 1373531394L;

	public MessageStoreException(String message) {
		super(message);
	}

	public MessageStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
