package nz.co.aldazo.hms2.exception;

public class TaskCreationException extends HMSException {
	private static final long serialVersionUID = 2313943612L;

	public TaskCreationException(String message) {
		super(message);
	}
}
