package nz.co.aldazo.hms2.exception;

public class InterconnectMessageStoreWriteException extends MessageStoreWriteException {
	private static final long serialVersionUID = 2721871736L;

	public InterconnectMessageStoreWriteException(String message, Throwable cause) {
		super(message, cause);
	}
}
