package nz.co.aldazo.hms2.exception;

public class TimeoutMessageStoreWriteException extends InterconnectMessageStoreWriteException {
	private static final long serialVersionUID = 562957583L;

	public TimeoutMessageStoreWriteException(String message, Throwable cause) {
		super(message, cause);
	}
}
