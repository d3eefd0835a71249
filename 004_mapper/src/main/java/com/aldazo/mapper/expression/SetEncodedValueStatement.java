package com.aldazo.mapper.expression;

import com.aldazo.mapper.message.FieldValue;
import com.aldazo.mapper.message.EdiMapping;
import com.aldazo.mapper.message.RepeatCollection;
import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.io.EOFException;

/**
 * The Rimu statement used for setting an encoded value
 */
final class SetEncodedValueStatement extends Statement
{
	protected PathExpression target = null;
	protected Expression value  = null;

	/**
	 * Sets the encoded value of the specified path
	 */
	final void execute (int stackDepth, Context context)
	{
		// Get the encoded value to assign to the given target
		String encodedValue = this.value.evalString (context);

		// Get the path's referent
		Referent referent = this.target.referent (context);

		boolean hasMatched = false;

		switch (referent.getType())
		{
			case 1:
				if (referent instanceof FieldValue)
				{
					FieldValue item = (FieldValue) referent;
					item.setEncodedValue (encodedValue);
					hasMatched = true;
				}
				break;

			case 2:
			case 4:
				if (referent instanceof EdiMapping)
				{
					EdiMapping group = (EdiMapping) referent;
					group.setEncodedValue (encodedValue);
					hasMatched = true;
				}
				break;

			case 3:
				if (referent instanceof RepeatCollection)
				{
					RepeatCollection members = (RepeatCollection) referent;
					members.setEncodedValue (encodedValue);
					hasMatched = true;
				}
				break;
		}

		if (!hasMatched)
		{
			throw new RimuError (2043,
					"Cannot setEncodedValue on this type of item");
		}
	}

	/**
	 * Parse the structure of this statement from the file
	 */
	/*package*/ final boolean read (PcfDataInput dataInput, PcfFile dataFile)
			throws EOFException
	{
		// Load in the path expression that points to the variable that
		// setEncodedValue is going to be called on.
		this.target = (PathExpression) PathExpression.read2(dataInput);
		if (this.target == null)
		{
			return false;
		}
		if (this.target.parse (dataInput, dataFile) == false)
		{
			return false;
		}

		// Load in the expression which evaluates to the encoded value
		this.value = Expression.read (dataInput);
		if (this.value == null)
		{
			return false;
		}
		if (this.value.parse (dataInput, dataFile) == false)
		{
			return false;
		}

		return true;
	}
}
