package nz.co.aldazo.hms2.exception;

public class ConstructionException extends ProcessingException {
	private static final long serialVersionUID = 333967584L;

	public ConstructionException(String message, Throwable cause) {
		super(message, cause);
	}
}
