package nz.co.aldazo.hms2.exception;

public class OperationCancelledException extends OperationFailedException {
	private static final long serialVersionUID = 2165662850L;

	public OperationCancelledException(String message) {
		super(message);
	}
}
