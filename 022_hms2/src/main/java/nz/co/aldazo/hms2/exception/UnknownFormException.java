package nz.co.aldazo.hms2.exception;

public class UnknownFormException extends HMSException {
	private static final long serialVersionUID = 2503343250L;

	public UnknownFormException(String message) {
		super(message);
	}
}
