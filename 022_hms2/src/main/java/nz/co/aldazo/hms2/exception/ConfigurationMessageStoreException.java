package nz.co.aldazo.hms2.exception;

public class ConfigurationMessageStoreException extends InterconnectMessageStoreException {
	private static final long serialVersionUID = 916103505L;

	public ConfigurationMessageStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
