/*
 * Exception carrying a message and an optional cause, both passed straight to HMSException.
 */
package net.zalnoren.forms.lightweight;

import nz.co.aldazo.hms2.exception.HMSException;

public class NoContentException extends HMSException {
	private static final long serialVersionUID = 2677956256159687689L;

	public NoContentException(String message) {
		super(message);
	}

	public NoContentException(String message, Throwable cause) {
		super(message, cause);
	}
}
