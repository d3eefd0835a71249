/*
 * Loads and checks a rule that at most one field in a listed set may hold a value. load reads the
 * child indexes that validate later uses on the children array, so both must follow the same field
 * layout. The rule reports type 4 and is never affected by changed values.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

/**
 * An exclusive rule states that only one of a set of fields can be present at a time.
 */
final class ExclusiveSyntaxRule extends SyntaxRule
{
	private int[] exclusiveFieldIndexes;

	/**
	 * Reads the rule's field id, then a count, then that many child indexes; a count of zero gives
	 * an empty list that always passes.
	 */
	final void load(MessageSetDef msdb, Stream in, int vid) throws IOException
	{
		int c;

		fieldId = in.readInt();

		c = in.readInt();

		exclusiveFieldIndexes = new int[c];
		for (int i = 0; i < c; i++)
		{
			exclusiveFieldIndexes[i] = in.readInt();
		}
	}

	final boolean validate(FieldDef[] fieldDefs, AbstractMessageElement composite, AbstractMessageElement[] children, BitWriter state, ValidationErrorCollection validationErrors, boolean applyEdifecs)
	{
		int ec = state.getErrorCode(ErrorCodes.ExclusiveSyntaxRuleError);

		// Error code 1, or code 2 when applyEdifecs is false, skips the check and passes.
		if (1 == ec || (2 == ec && applyEdifecs == false))
		{
			return true;
		}

		// go and find a valued field
		boolean foundValued = false;
		int valuedFieldIndex = -1;
		boolean foundSecondValued = false;
		int secondValuedFieldIndex = -1;
		for (int i = 0; i < exclusiveFieldIndexes.length; i++)
		{
			// This variable doubles as the loop cursor, so after the break it holds the second
			// valued index; e.g. indexes {2,5,7} with child 2 empty and children 5 and 7 set
			// report fields 5 and 7.
			secondValuedFieldIndex = exclusiveFieldIndexes[i];
			if (children[secondValuedFieldIndex] == null || children[secondValuedFieldIndex].isEmpty())
				continue;

			if (foundValued == false)
			{
				valuedFieldIndex = secondValuedFieldIndex;
				foundValued = true;
				continue;
			}
			else
			{
				foundSecondValued = true;
				break;
			}
		}

		if (foundSecondValued == true)
		{
			// construct the error message
			String error = "Exclusive Syntax Rule Violated: Field " + fieldDefs[valuedFieldIndex].name + " and Field "
					+ fieldDefs[secondValuedFieldIndex].name + " are both present";

			validationErrors.add(new ValidationError(//
					composite.getPath() + "/" + fieldDefs[secondValuedFieldIndex].name, // path
					error, //
					ErrorCodes.ExclusiveSyntaxRuleError, // error code
					composite.getSegmentNumber(), //
					composite.getEncodedString(), //
					ec //
			));

			return false;
		}

		return true;
	}

	final int getRuleType()
	{
		return 4;
	}

	final int[] getFieldIndexes()
	{
		return exclusiveFieldIndexes;
	}

	final boolean isAffectedBy(int index, AbstractMessageElement composite, BaseField[] changedValues)
	{
		return false;
	}
}
