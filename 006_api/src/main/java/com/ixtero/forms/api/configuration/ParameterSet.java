package com.ixtero.forms.api.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The name/value parameters of a configured pipe, transport, transformer or repository. */
public class ParameterSet implements Serializable {

	private final Map properties;

	public ParameterSet() {
		this(new HashMap());
	}

	public ParameterSet(Map properties) {
		this.properties = new HashMap(properties);
	}

	/** The value of the parameter, else its default (may be null). */
	public String getProperty(Parameter parameter) {
		String value = (String) properties.get(parameter.getName());
		return value != null ? value : parameter.getDefaultValue();
	}

	/** The value of the parameter; throws if it is not set. */
	public String getProperty(RequiredParameter parameter) throws ConfigurationException {
		String value = (String) properties.get(parameter.getName());
		if (value == null) {
			throw new ConfigurationException("The required parameter '" + parameter.getName()
					+ "' is missing. The parameters given are " + properties.keySet() + ".");
		}
		return value;
	}

	public Set getPropertyKeys() {
		return Collections.unmodifiableSet(properties.keySet());
	}

	public Map map() {
		return Collections.unmodifiableMap(properties);
	}

	@Override
	public String toString() {
		return properties.toString();
	}
}
