package com.ixtero.forms.api.configuration;

import com.ixtero.forms.api.CombinedMessageException;

import java.io.File;

/** The configuration is missing or wrong. Names the file it was read from when known. */
public class ConfigurationException extends CombinedMessageException {

	private File file;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(String message, File file) {
		super(message);
		setFile(file);
	}

	public void setFile(File file) {
		if (this.file == null && file != null) {
			this.file = file;
			addNote("The configuration file was '" + file.getAbsolutePath() + "'.");
		}
	}
}
