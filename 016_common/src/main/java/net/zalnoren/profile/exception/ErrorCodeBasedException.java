package net.zalnoren.profile.exception;

import net.zalnoren.common.exception.ZalnoRenException;

/**
 * The profile server (GPS) answered with an error code.
 */
public class ErrorCodeBasedException extends ZalnoRenException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ErrorCodeBasedException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
