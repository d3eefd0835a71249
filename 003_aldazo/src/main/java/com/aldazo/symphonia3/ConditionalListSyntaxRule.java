package com.aldazo.symphonia3;

import java.io.IOException;

/**
 * Rule that defines which field is the condition field and which/how many fields are required fields If the condition field is valued, then one or more of the required fields must also be valued.
 */
final class ConditionalListSyntaxRule extends SyntaxRule
{
	// The index of the field of the condition field
	private int conditionFieldIndex;

	// Array of the indexes of required fields
	private int[] requiredFieldIndexes;

	final void load(MessageSetDef msdb, Stream in, int vid) throws IOException
	{
		int c;

		fieldId = in.readInt();

		conditionFieldIndex = in.readInt();

		c = in.readInt();

		requiredFieldIndexes = new int[c];
		for (int i = 0; i < c; i++)
		{
			requiredFieldIndexes[i] = in.readInt();
		}
	}

	final boolean validate(FieldDef[] fieldDefs, AbstractMessageElement composite, AbstractMessageElement[] children, BitWriter state, ValidationErrorCollection validationErrors, boolean applyEdifecs)
	{
		// The condition index must not be an absent field
		String error;

		if (children[conditionFieldIndex] == null || children[conditionFieldIndex].isEmpty())
		{
			return true;
		}

		int ec = state.getErrorCode(ErrorCodes.CondListSyntaxRuleError);

		if (1 == ec || (2 == ec && applyEdifecs == false))
		{
			return true;
		}

		// loop through all the required fields, and make sure one has a value
		for (int fi = 0; fi < requiredFieldIndexes.length; fi++)
		{
			if (children[requiredFieldIndexes[fi]] == null || children[requiredFieldIndexes[fi]].isEmpty())
			{
				continue;
			}

			return true;
		}

		error = "Conditional List Syntax Rule Violated: Field " + fieldDefs[conditionFieldIndex].name + " is present, but fields ";

		// finish the error message
		for (int i = 0; i < requiredFieldIndexes.length; i++)
		{
			if (i != 0)
				error += ", ";

			int ix = requiredFieldIndexes[i];

			error = error + fieldDefs[ix].name;
		}

		error = error + " are not present.";

		// add it to the error list
		validationErrors.add(new ValidationError(//
				composite.getPath() + "/" + fieldDefs[conditionFieldIndex].name, //
				error, //
				ErrorCodes.CondListSyntaxRuleError, //
				composite.getSegmentNumber(), //
				composite.getEncodedString(), //
				ec));

		return false;
	}

	final int getRuleType()
	{
		return 2;
	}

	final int[] getFieldIndexes()
	{
		return requiredFieldIndexes;
	}

	final int getConditionFieldIndex()
	{
		return conditionFieldIndex;
	}

	// to find out if the rule is affected by a particular field changing
	final boolean isAffectedBy(int index, AbstractMessageElement composite, BaseField[] changedValues)
	{
		// If this field is a child in the rule, and there's only one child in the rule
		// if the condition field is present and there is a chaged value in the message
		if (requiredFieldIndexes.length == 1 && requiredFieldIndexes[0] == index)
		{
			// while the tree is being built, the condition field's data is checked without checking its presence
			AbstractSegment c = (AbstractSegment)composite;
			boolean withinTreeBuilding = c.getLayout().getSchema().builder.isBuilding();
			if ((changedValues[conditionFieldIndex] != null && !changedValues[conditionFieldIndex].isEmpty()) 
				|| ((withinTreeBuilding || c.isChildPresent(conditionFieldIndex)) && c.hasChildData(conditionFieldIndex)))
			{
				return true;
			}
		}

		return false;
	}

}
