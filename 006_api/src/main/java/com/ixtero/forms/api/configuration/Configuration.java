package com.ixtero.forms.api.configuration;

import java.io.Serializable;

/** A configuration loaded by the engine, known by its id. */
public interface Configuration extends Serializable {

	public String getId();
}
