package net.zalnoren.profile.client;

import net.zalnoren.common.exception.ZalnoRenException;

/**
 * A profile that was asked for does not exist.
 */
public class ProfileNotFoundException extends ZalnoRenException {

	private static final long serialVersionUID = 1L;

	public ProfileNotFoundException(String message) {
		super(message);
	}

	public ProfileNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
