package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;

import java.io.EOFException;
import java.util.Map;

/**
 * Used for taking an expression as apposed to a statement.  Statement
 * cause execute to be called, where as expressions just calculate a value. but both are allowed
 */
final class ExpressionStatement extends Statement
{
	private Expression expression;

	/**
	 * Does absolutely nothing
	 */
	final void execute (int stackDepth, Context context)
	{
		return;
	}

	/*package*/ final boolean read (PcfDataInput dataInput, PcfFile dataFile)
			throws EOFException
	{

		// Load the expression object
		this.expression = Expression.read (dataInput);
		if (this.expression == null || this.expression.parse (dataInput, dataFile) == false)
		{
			return false;
		}

		return true;
	}

	/*package*/ final boolean link (Map procedures, PcfFile file)
	{
		return this.expression.validate (procedures);
	}
}
