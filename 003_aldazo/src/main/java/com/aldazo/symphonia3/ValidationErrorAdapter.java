/*
 * Wraps a ValidationErrorSetting, forwarding the error number and type to it and caching its
 * message as the description at construction.
 */
package com.aldazo.symphonia3;

/**
 * Adapts the internal ValidationErrorSetting class to the public MVValidationErrorSetting interface.
 */
final class ValidationErrorAdapter implements MVValidationErrorSetting {

	final public String getDescription() {
		return description;
	}

	final public int getErrorNumber() {
		return error.getErrorNumber();
	}

	final public int getErrorType() {
		return error.getErrorType();
	}

	final public void setErrorType(int s) {
		// Only types 0, 1 and 2 are passed on; any other value throws before the setting changes.
		if (s >= 0 && s <= 2)
			error.setErrorType(s);
		else
			throw new BadParameterException("Invalid error type");
	}

	ValidationErrorAdapter(ValidationErrorSetting e) {
		error = e;
		description = error.getErrorMessage();
	}

	private ValidationErrorSetting error;
	private String description;
}
