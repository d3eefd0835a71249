package nz.co.aldazo.hms2.exception;

public class SecuritySignatureException extends HMSException {
	private static final long serialVersionUID = 444396009L;

	public SecuritySignatureException(String message) {
		super(message);
	}
}
