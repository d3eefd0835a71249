package nz.co.aldazo.hms2.exception;

public class MessageStoreWriteException extends MessageStoreException {
	private static final long serialVersionUID = 2659761058L;

	public MessageStoreWriteException(String message, Throwable cause) {
		super(message, cause);
	}
}
