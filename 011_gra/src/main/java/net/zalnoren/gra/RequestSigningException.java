/*
 * Checked exception with a message and an optional chained cause; callers must declare or catch
 * it.
 */
package net.zalnoren.gra;

public class RequestSigningException extends Exception {

	private static final long serialVersionUID = -4748398881414385449L;

	public RequestSigningException(String message) {
		super(message);
	}

	public RequestSigningException(String message, Throwable exception) {
		super(message, exception);
	}

}
