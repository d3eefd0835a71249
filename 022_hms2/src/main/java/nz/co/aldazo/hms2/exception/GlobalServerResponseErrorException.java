package nz.co.aldazo.hms2.exception;

public class GlobalServerResponseErrorException extends GlobalProfileException {
	private static final long serialVersionUID = 733117554L;

	public GlobalServerResponseErrorException(String message) {
		super(message);
	}
}
