/*
 * Bundles a field's name, metadata and instance values; the protected constructor limits creation
 * to subclasses and same-package code.
 */
package com.aldazo.symphonia3;

public class FieldBase$FieldData
{

	String name;
	MetaData  meta;
	FieldBase$InstValues values;

	protected FieldBase$FieldData()
	{
	} // Prevent Arbitrary Instantiation



}
