package net.zalnoren.forms.lightweight.component.http;

import net.zalnoren.forms.lightweight.component.TransportException;

/**
 * Signals an error that occurred while connecting to the HTTP endpoint.
 */
public class ConnectionException extends TransportException {

	private static final long serialVersionUID = -2482146553640353521L;

	/**
	 * Creates a new ConnectionException with given message.
	 *
	 * @param message The message
	 */
	public ConnectionException(String message) {
		super(message);
	}

	/**
	 * Creates a new ConnectionException with given message and exception cause.
	 *
	 * @param message The message
	 * @param cause The cause
	 */
	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
