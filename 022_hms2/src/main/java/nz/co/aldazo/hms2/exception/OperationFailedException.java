package nz.co.aldazo.hms2.exception;

public class OperationFailedException extends HMSException {
	private static final long serialVersionUID = 1929284606L;

	public OperationFailedException(String message) {
		super(message);
	}
}
