package com.aldazo.symphonia3;

import java.io.IOException;

/**
 * Required rule. One or more of the fields are required.
 */
final class RequiredSyntaxRule extends SyntaxRule
{
	// Array of required field indexes
	private int[] requiredFieldIndexes;

	final void load(MessageSetDef msdb, Stream in, int vid) throws IOException
	{
		int c;

		fieldId = in.readInt();

		c = in.readInt();

		requiredFieldIndexes = new int[c];
		for (int i = 0; i < c; i++)
		{
			requiredFieldIndexes[i] = in.readInt();
		}
	}

	final boolean validate(FieldDef[] fieldDefs, AbstractMessageElement composite, AbstractMessageElement[] children, BitWriter state, ValidationErrorCollection validationErrors, boolean applyEdifecs)
	{
		int ec = state.getErrorCode(ErrorCodes.RequiredSyntaxRuleError);

		if (1 == ec || (2 == ec && applyEdifecs == false))
		{
			return true;
		}

		// the rule holds if any of the fields is valued
		for (int i = 0; i < requiredFieldIndexes.length; i++)
		{
			int ix = requiredFieldIndexes[i];
			if (children[ix] == null || children[ix].isEmpty())
				continue;

			return true;
		}

		// construct the error message
		String error = "Required Syntax Rule Violated: None of the fields ";
		for (int i = 0; i < requiredFieldIndexes.length; i++)
		{
			if (i != 0)
				error = error + ", ";

			error = error + fieldDefs[requiredFieldIndexes[i]].name;
		}

		error = error + " are present.";

		// add it to the error list
		validationErrors.add(new ValidationError(//
				composite.getPath() + "/" + fieldDefs[requiredFieldIndexes[0]].name, // path
				error, // error message
				ErrorCodes.RequiredSyntaxRuleError, // error code
				composite.getSegmentNumber(), //
				composite.getEncodedString(), //
				ec));

		// return valid = false
		return false;
	}

	final int getRuleType()
	{
		return 3;
	}

	final int[] getFieldIndexes()
	{
		return requiredFieldIndexes;
	}

	final boolean isAffectedBy(int index, AbstractMessageElement composite, BaseField[] changedValues)
	{
		return false;
	}
}
