package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;

import java.io.EOFException;
import java.util.Map;

final class WhileStatement extends Statement
{
	protected Expression condition;
	protected Statement body;

	/**
	 * Executes a loop of whilst the condition returns true.
	 */
	final void execute (int stackDepth, Context context)
	{
		// Keep executing teh body whilst the condition evalutaes to true
		while (this.condition.evalBoolean (context) == true)
		{
			this.body.execute (stackDepth, context);
		}
	}

	/*package*/ final boolean read (PcfDataInput dataInput, PcfFile dataFile)
			throws EOFException
	{
		// Load the condition expression
		this.condition = Expression.read (dataInput);
		if (this.condition == null)
		{
			return false;
		}
		if (this.condition.parse (dataInput, dataFile) == false)
		{
			return false;
		}

		// parse the body statement from the input stream
		this.body = Statement.parseStatement (dataInput);
		if (this.body == null)
		{
			return false;
		}
		if (this.body.read (dataInput, dataFile) == false)
		{
			return false;
		}

		return true;
	}

	/*package*/ final boolean link (Map procedures, PcfFile file)
	{
		// Make sure that the condition expression validatea
		if (this.condition.validate (procedures) == false)
		{
			return false;
		}

		// Make sure that the body statements validate
		return this.body.link (procedures, file);
	}

}
