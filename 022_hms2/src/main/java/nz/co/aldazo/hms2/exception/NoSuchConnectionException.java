package nz.co.aldazo.hms2.exception;

public class NoSuchConnectionException extends HMSException {
	private static final long serialVersionUID = 3680472705L;

	public NoSuchConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
