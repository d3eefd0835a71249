package net.zalnoren.profile.exception;

import net.zalnoren.common.exception.ZalnoRenException;

/**
 * A request to the profile server (GPS) failed.
 */
public class GpsServerRequestException extends ZalnoRenException {

	private static final long serialVersionUID = 1L;

	public GpsServerRequestException(String message) {
		super(message);
	}

	public GpsServerRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
