package nz.co.aldazo.hms2.exception;

public class FileLockedException extends HMSException {
	private static final long serialVersionUID = 3992027367L;

	public FileLockedException(String message) {
		super(message);
	}
}
