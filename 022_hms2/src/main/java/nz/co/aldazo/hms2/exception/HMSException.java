package nz.co.aldazo.hms2.exception;

public class HMSException extends Exception {
	private static final long serialVersionUID = 427062946L;

	public HMSException() {
		super();
	}

	public HMSException(String message) {
		super(message);
	}

	public HMSException(Throwable cause) {
		super(cause);
	}

	public HMSException(String message, Throwable cause) {
		super(message, cause);
	}
}
