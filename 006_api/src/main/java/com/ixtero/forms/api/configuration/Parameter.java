package com.ixtero.forms.api.configuration;

/** A named configuration parameter with an optional default value. */
public class Parameter {

	private final String name;
	private final String defaultValue;

	public Parameter(String name) {
		this(name, null);
	}

	public Parameter(String name, String defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return name;
	}
}
