package com.aldazo.symphonia3;

import java.io.IOException;

/**
 * Base of the syntax rules of a composite (paired, conditional, conditional list,
 * required, exclusive), read from the PCF file.
 */
abstract class SyntaxRule
{
	// Index of the field the rule is attached to
	protected int fieldId;

	abstract void load(MessageSetDef msdb, Stream in, int vid) throws IOException;

	abstract boolean validate(FieldDef[] fieldDefs, AbstractMessageElement composite, AbstractMessageElement[] children, BitWriter state, ValidationErrorCollection validationErrors, boolean applyEdifecs);

	abstract int getRuleType();

	abstract boolean isAffectedBy(int index, AbstractMessageElement composite, BaseField[] changedValues);

	final int getFieldId()
	{
		return fieldId;
	}
}
