package net.zalnoren.forms.lightweight;

import net.zalnoren.forms.lightweight.component.ComponentServiceException;

/**
 * Thrown when the message context lacks a value a component or pipe needs.
 */
public class ContextException extends ComponentServiceException {

	private static final long serialVersionUID = 1L;

	public ContextException(String message) {
		super(message);
	}
}
