package net.zalnoren.profile.client;

import net.zalnoren.common.exception.ZalnoRenException;

/**
 * The connection to the profile server (GPS) could not be opened.
 */
public class OpenConnectionException extends ZalnoRenException {

	private static final long serialVersionUID = 1L;

	public OpenConnectionException(String message) {
		super(message);
	}

	public OpenConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
