/*
 * Assigns the value of a source expression to the place named by a target path, skipping the store
 * when a path source has no value. read fills both fields from the stream, so it must come before
 * link and execute.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.Map;

final class AssignStatement extends Statement
{
	private PathExpression target;
	private Expression source;

	final void execute(int iterDepth, Context ctx)
	{
		// An absent path source makes the assignment a no-op, so the target keeps its earlier
		// value instead of receiving an evaluated result.
		if (source instanceof PathExpression)
		{
			if (!((PathExpression) source).isPresent(ctx))
			{
				return;
			}
		}
		ValueObject value = source.evaluate(ctx);
		target.asRef(ctx).setReferentValue(value);
	}

	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		target = (PathExpression) PathExpression.read2(in);
		if (!target.parse(in, file))
		{
			return false;
		}
		source = Expression.read(in);
		if (source == null || !source.parse(in, file))
		{
			return false;
		}
		return true;
	}

	final boolean link(Map nametab, PcfFile file)
	{
		return target.validate(nametab) && source.validate(nametab);
	}
}
