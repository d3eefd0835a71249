package nz.co.aldazo.hms2.exception;

public class MessageMappingException extends HMSException {
	private static final long serialVersionUID = 4175820656L;

	public MessageMappingException(String message, Throwable cause) {
		super(message, cause);
	}
}
