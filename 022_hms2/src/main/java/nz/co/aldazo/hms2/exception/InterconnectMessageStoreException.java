package nz.co.aldazo.hms2.exception;

public class InterconnectMessageStoreException extends MessageStoreException {
	private static final long serialVersionUID = 3248884354L;

	public InterconnectMessageStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
