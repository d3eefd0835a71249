package nz.co.aldazo.hms2.exception;

public class ProcessingException extends HMSException {
	private static final long serialVersionUID = 2462723418L;

	public ProcessingException(String message) {
		super(message);
	}

	public ProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
