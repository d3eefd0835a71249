/*
 * Subtype of UnexpectedSoftwareError that InterconnectMessageStore.store maps to
 * ConfigurationMessageStoreException instead of UnexpectedMessageStoreException.
 */
package net.zalnoren.hms.endpoint.ws;

public class ConfiguredServiceError extends UnexpectedSoftwareError {

	private static final long serialVersionUID = 8472016792398694364L;

	/**
	 * @param s
	 */
	public ConfiguredServiceError(String s) {
		super(s);
	}

	/**
	 * @param s
	 * @param cause
	 */
	public ConfiguredServiceError(String s, Throwable cause) {
		super(s, cause);
	}

}
