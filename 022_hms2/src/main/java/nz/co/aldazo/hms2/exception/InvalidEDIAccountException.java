package nz.co.aldazo.hms2.exception;

public class InvalidEDIAccountException extends HMSException {
	private static final long serialVersionUID = 2951737276L;

	public InvalidEDIAccountException(String message) {
		super(message);
	}
}
