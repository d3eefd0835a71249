package nz.co.aldazo.hms2.exception;

public class ConfigurationException extends HMSException {
	private static final long serialVersionUID = 981625974L;

	public ConfigurationException(String message) {
		super(message);
	}
}
