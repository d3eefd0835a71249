package net.zalnoren.common.exception;

/**
 * Base of the checked Zalnoren exceptions.
 */
public class ZalnoRenException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZalnoRenException() {
		super();
	}

	public ZalnoRenException(String message) {
		super(message);
	}

	public ZalnoRenException(Throwable cause) {
		super(cause);
	}

	public ZalnoRenException(String message, Throwable cause) {
		super(message, cause);
	}
}
