package com.aldazo.symphonia3;

import java.io.IOException;

/**
 * Rule that defines which field is the condition field and which field is the required field. If the condition field is valued, then the required must also be valued.
 */
final class ConditionalSyntaxRule extends SyntaxRule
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

		int ec = state.getErrorCode(ErrorCodes.CondSyntaxRuleError);

		if (1 == ec || (2 == ec && applyEdifecs == false))
		{
			return true;
		}

		// determine if one of the required fields is not valued
		boolean foundNonValuedRequired = false;
		int nonValuedRequiredIndex = 0;
		for (int i = 0; i < requiredFieldIndexes.length; i++)
		{
			if (children[requiredFieldIndexes[i]] == null || children[requiredFieldIndexes[i]].isEmpty())
			{
				foundNonValuedRequired = true;
				nonValuedRequiredIndex = requiredFieldIndexes[i];
				break;
			}
		}

		if (foundNonValuedRequired)
		{
			// construct the error message
			error = "Conditional Syntax Rule Violated: Field " + fieldDefs[conditionFieldIndex].name + " is present, but Field "
					+ fieldDefs[nonValuedRequiredIndex].name + " is not.";

			// add it to the error list
			validationErrors.add(new ValidationError(//
					composite.getPath() + "/" + fieldDefs[nonValuedRequiredIndex].name, //
					error, //
					ErrorCodes.CondSyntaxRuleError, //
					composite.getSegmentNumber(), //
					composite.getEncodedString(),
					ec));

			return false;
		}

		return true;
	}

	final int getRuleType()
	{
		return 1;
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
		// If this field is a child in the rule, and the condition field is present and there is a chaged value in the message
		for (int i = 0; i < requiredFieldIndexes.length; i++)
		{
			if (requiredFieldIndexes[i] != index)
				continue;

			AbstractSegment c = (AbstractSegment)composite;
			boolean withinTreeBuilding = c.getLayout().getSchema().builder.isBuilding();

			if ((changedValues[conditionFieldIndex] != null && !changedValues[conditionFieldIndex].isEmpty()) || ((withinTreeBuilding || c.isChildPresent(conditionFieldIndex)) && c.hasChildData(conditionFieldIndex)))
			{
				return true;
			}

			break;
		}
		return false;
	}
}
