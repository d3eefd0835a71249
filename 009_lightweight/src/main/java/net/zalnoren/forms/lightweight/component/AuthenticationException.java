package net.zalnoren.forms.lightweight.component;

public class AuthenticationException extends ComponentServiceException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
