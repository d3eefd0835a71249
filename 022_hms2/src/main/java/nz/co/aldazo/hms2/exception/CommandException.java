package nz.co.aldazo.hms2.exception;

public class CommandException extends HMSException {
	private static final long serialVersionUID = 4247513922L;

	public CommandException(String message) {
		super(message);
	}

	public CommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
