package nz.co.aldazo.hms2.exception;

public class NegativeAcknowledgementException extends HMSException {
	private static final long serialVersionUID = 2433537880L;

	public NegativeAcknowledgementException(String message) {
		super(message);
	}
}
