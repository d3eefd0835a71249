/*
 * Checked exception with a message and an optional chained cause; callers must declare or catch
 * it.
 */
package net.zalnoren.gra.request;

public class InvalidDnException extends Exception {

	private static final long serialVersionUID = 1727566288416365237L;

	public InvalidDnException(String message) {
		super(message);
	}

	public InvalidDnException(String message, Throwable exception) {
		super(message, exception);
	}

}
