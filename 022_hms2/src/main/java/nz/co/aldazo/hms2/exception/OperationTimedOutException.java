package nz.co.aldazo.hms2.exception;

public class OperationTimedOutException extends OperationFailedException {
	private static final long serialVersionUID = 2358933452L;

	public OperationTimedOutException(String message) {
		super(message);
	}
}
