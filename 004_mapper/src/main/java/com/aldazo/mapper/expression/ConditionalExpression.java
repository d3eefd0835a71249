/*
 * Reads a three-part conditional from the stream as condition, then-branch and else-branch, in
 * that order, with each node created by Expression.read and filled by its own parse. evaluate then
 * uses the condition's boolean result to pick one branch.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.Map;

final class ConditionalExpression
    extends Expression
{
    protected Expression condition;
    protected Expression thenValue;
    protected Expression elseValue;

	final ValueObject
	evaluate(Context ctx)
	{
		// Only the chosen branch is evaluated, so the other branch's side effects never run.
		if (this.condition.evalBoolean(ctx))
		{
			return this.thenValue.evaluate(ctx);
		}
		else
		{
			return this.elseValue.evaluate(ctx);
		}
	}

	final boolean
	parse(PcfDataInput in, PcfFile file)
	throws EOFException
	{
		this.condition = Expression.read(in);

		if (this.condition == null || !this.condition.parse(in, file))
		{
			return false;
		}

		this.thenValue = Expression.read(in);

		if (this.thenValue == null || !this.thenValue.parse(in, file))
		{
			return false;
		}

		this.elseValue = Expression.read(in);

		if (this.elseValue == null || !this.elseValue.parse(in, file))
		{
			return false;
		}

		return true;
	}

	final boolean
	validate(Map fileList)
	{
		if (!condition.validate(fileList))
		{
			return false;
		}

		if (!elseValue.validate(fileList))
		{
			return false;
		}

		return thenValue.validate(fileList);
	}
}
