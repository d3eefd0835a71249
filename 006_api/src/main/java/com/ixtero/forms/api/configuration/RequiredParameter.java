package com.ixtero.forms.api.configuration;

/** A parameter that must be given: reading it from a set that lacks it is a configuration error. */
public class RequiredParameter extends Parameter {

	public RequiredParameter(String name) {
		super(name);
	}
}
