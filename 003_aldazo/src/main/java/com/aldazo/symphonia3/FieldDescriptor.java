/*
 * Carries a field name and two flags, which are set together through the tag constructor that
 * forwards to the private one.
 */
package com.aldazo.symphonia3;

final class FieldDescriptor
{
	String name;
	boolean flagOne;
	boolean flagTwo;

	private FieldDescriptor(String fieldName, boolean flag1, boolean flag2)
	{
		name = fieldName;
		flagOne = flag1;
		flagTwo = flag2;
	}

	/**
	 * Creates a new instance with default values
	 */
	FieldDescriptor()
	{
		name = null;
		flagOne = false;
		flagTwo = false;
	}

	FieldDescriptor(String fieldName, boolean flag1, boolean flag2, FactoryConstructorTag tag)
	{
		this(fieldName, flag1, flag2);
	}
}
