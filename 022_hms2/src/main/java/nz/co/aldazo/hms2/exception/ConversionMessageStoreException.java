package nz.co.aldazo.hms2.exception;

public class ConversionMessageStoreException extends InterconnectMessageStoreException {
	private static final long serialVersionUID = 996565233L;

	public ConversionMessageStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
