package nz.co.aldazo.hms2.exception;

public class ServiceUnavailableMessageStoreWriteException extends InterconnectMessageStoreWriteException {
	private static final long serialVersionUID = 1795390011L;

	public ServiceUnavailableMessageStoreWriteException(String message, Throwable cause) {
		super(message, cause);
	}
}
