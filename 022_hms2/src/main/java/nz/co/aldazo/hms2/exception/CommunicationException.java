package nz.co.aldazo.hms2.exception;

public class CommunicationException extends HMSException {
	private static final long serialVersionUID = 3500978862L;

	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
