package nz.co.aldazo.hms2.exception;

public class InvalidConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1909958539L;

	public InvalidConfigurationException(String message) {
		super(message);
	}
}
