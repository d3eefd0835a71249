package com.ixtero.forms.api.configuration;

import java.io.File;

/** A configuration that was asked for does not exist. */
public class ConfigurationNotFoundException extends ConfigurationException {

	public ConfigurationNotFoundException(String message) {
		super(message);
	}

	public ConfigurationNotFoundException(String message, File file) {
		super(message, file);
	}

	public ConfigurationNotFoundException(String message, Throwable cause, File file) {
		super(message, cause);
		setFile(file);
	}

	public ConfigurationNotFoundException(String message, Throwable cause, String filename) {
		super(message, cause);
		addNote("The configuration file was '" + filename + "'.");
	}
}
