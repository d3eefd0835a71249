package nz.co.aldazo.hms2.exception;

public class TemporaryMessageStoreWriteException extends InterconnectMessageStoreWriteException {
	private static final long serialVersionUID = 3499845825L;

	public TemporaryMessageStoreWriteException(String message, Throwable cause) {
		super(message, cause);
	}
}
