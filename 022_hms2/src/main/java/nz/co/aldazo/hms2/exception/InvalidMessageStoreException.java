package nz.co.aldazo.hms2.exception;

public class InvalidMessageStoreException extends InterconnectMessageStoreException {
	private static final long serialVersionUID = 1L;

	private boolean nackReturnedAndStored;

	public InvalidMessageStoreException(String message, Throwable cause, boolean nackReturnedAndStored) {
		super(message, cause);
		this.nackReturnedAndStored = nackReturnedAndStored;
	}

	public boolean isNackReturnedAndStored() {
		return nackReturnedAndStored;
	}
}
