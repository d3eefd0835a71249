package nz.co.aldazo.hms2.exception;

public class GlobalProfileException extends HMSException {
	private static final long serialVersionUID = 541953195L;

	public GlobalProfileException(String message) {
		super(message);
	}
}
