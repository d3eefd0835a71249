package nz.co.aldazo.hms2.exception;

public class ConfigSettingMessageStoreException extends InterconnectMessageStoreException {
	private static final long serialVersionUID = 3690668617L;

	public ConfigSettingMessageStoreException(String message) {
		super(message, null);
	}

	public ConfigSettingMessageStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
