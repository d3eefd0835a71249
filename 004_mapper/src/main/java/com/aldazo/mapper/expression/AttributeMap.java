package com.aldazo.mapper.expression;

import java.util.HashMap;

/**
 * A simple class to store attributes read from an xml document
 */

final class AttributeMap
{
	private HashMap attributes = new HashMap();

	final String getAttribute(String name)
	{
		return (String)this.attributes.get(name);
	}

	final void putAttribute(String name, String value)
	{
		this.attributes.put(name, value);
	}
}
