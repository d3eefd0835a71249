package com.aldazo.symphonia3;

import java.io.IOException;

/**
 * Rule that states that all of a group of field indices must valued or absent. That is either all are valued, or all are null.
 */
final class PairedSyntaxRule extends SyntaxRule
{
	// Array of indexes of paired fields
	private int[] pairedFieldIndexes;

	final void load(MessageSetDef msdb, Stream in, int vid) throws IOException
	{
		fieldId = in.readInt();

		int c = in.readInt();

		pairedFieldIndexes = new int[c];
		for (int i = 0; i < c; i++)
		{
			pairedFieldIndexes[i] = in.readInt();

		}
	}

	final boolean validate(FieldDef[] fieldDefs, AbstractMessageElement composite, AbstractMessageElement[] children, BitWriter state, ValidationErrorCollection validationErrors, boolean applyEdifecs)
	{
		int ec = state.getErrorCode(ErrorCodes.PairedSyntaxRuleError);

		if (1 == ec || (2 == ec && applyEdifecs == false))
		{
			return true;
		}

		// keep track of whether we found a valued and non valued
		boolean foundNonValued = false;
		boolean foundValued = false;

		// keep track of the index of the last found non valued index
		int nonValuedFieldIndex = -1;

		// Loop through the paired fields until both a valued and an absent one are found.
		for (int i = 0; i < pairedFieldIndexes.length; i++)
		{
			int ix = pairedFieldIndexes[i];
			if (children[ix] == null || children[ix].isEmpty())
			{
				foundNonValued = true;
				nonValuedFieldIndex = ix;
			}
			else
			{
				foundValued = true;
			}

			if (foundNonValued && foundValued)
			{
				break;
			}
		}

		if (foundNonValued && foundValued)
		{
			// construct the error message
			String error = "Paired Syntax Rule Violated: ";

			for (int i = 0; i < pairedFieldIndexes.length; i++)
			{
				if (i != 0)
					error = error + ", ";

				int ix = pairedFieldIndexes[i];

				error = error + fieldDefs[ix].name;
			}

			// add it to the error list
			validationErrors.add(new ValidationError(//
					composite.getPath() + "/" + fieldDefs[nonValuedFieldIndex].name, //
					error, //
					ErrorCodes.PairedSyntaxRuleError, //
					composite.getSegmentNumber(), //
					composite.getEncodedString(), //
					ec));

			return false;
		}

		return true;
	}

	final int getRuleType()
	{
		return 0;
	}

	final int[] getFieldIndexes()
	{
		return pairedFieldIndexes;
	}

	// to find out if the rule is affected by a particular field changing
	final boolean isAffectedBy(int index, AbstractMessageElement composite, BaseField[] changedValues)
	{
		for (int i = 0; i < pairedFieldIndexes.length; i++)
		{
			if (pairedFieldIndexes[i] == index)
			{
				AbstractSegment c = (AbstractSegment)composite;
				boolean withinTreeBuilding = c.getLayout().getSchema().builder.isBuilding();
				for (int j = 0; j < pairedFieldIndexes.length; j++)
				{
					if (j == index)
						continue;

					if ((changedValues[pairedFieldIndexes[j]] != null && !changedValues[pairedFieldIndexes[j]].isEmpty())
							|| ((withinTreeBuilding || c.isChildPresent(pairedFieldIndexes[j])) && c.hasChildData(pairedFieldIndexes[j])))
					{
						return true;
					}
				}
				break;
			}
		}

		return false;
	}
}
