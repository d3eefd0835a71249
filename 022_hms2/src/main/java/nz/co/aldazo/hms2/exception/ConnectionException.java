package nz.co.aldazo.hms2.exception;

public class ConnectionException extends HMSException {
	private static final long serialVersionUID = 1465926702L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
