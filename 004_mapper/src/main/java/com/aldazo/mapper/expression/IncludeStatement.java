/*
 * Loads an include made of a target expression, a label and an optional condition or wrapper
 * expression, reading them in that order. link validates both expressions against the name table.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;

import java.io.EOFException;
import java.util.Map;

final class IncludeStatement extends Statement
{
	private Expression target;
	private String label;
	private Expression conditionOrWrapper;

	final void execute(int iterDepth, Context ctx)
	{
	}

	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		target = Expression.read(in);
		if (target == null || !target.parse(in, file))
		{
			return false;
		}
		label = in.readUnicodeString();
		// A true flag means an expression follows; when it is false, conditionOrWrapper stays null
		// and link skips it.
		if (in.readBoolean())
		{
			conditionOrWrapper = Expression.read(in);
			if (conditionOrWrapper == null || !conditionOrWrapper.parse(in, file))
			{
				return false;
			}
		}
		return true;
	}

	final boolean link(Map nametab, PcfFile file)
	{
		target.validate(nametab);
		if (conditionOrWrapper != null)
		{
			conditionOrWrapper.validate(nametab);
		}
		return true;
	}
}
