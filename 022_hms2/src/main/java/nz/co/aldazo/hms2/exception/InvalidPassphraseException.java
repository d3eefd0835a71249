package nz.co.aldazo.hms2.exception;

public class InvalidPassphraseException extends HMSException {
	private static final long serialVersionUID = 232860003L;

	public InvalidPassphraseException(String message) {
		super(message);
	}
}
