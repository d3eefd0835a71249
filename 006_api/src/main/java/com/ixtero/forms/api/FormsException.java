package com.ixtero.forms.api;

/** An exceptional state in the forms engine. */
public class FormsException extends CombinedMessageException {

	public FormsException(String message) {
		super(message);
	}

	public FormsException(String message, Throwable cause) {
		super(message, cause);
	}
}
