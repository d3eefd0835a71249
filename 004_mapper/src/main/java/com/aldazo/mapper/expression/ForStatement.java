/*
 * Loop made of an init statement, a condition, a step and a body. init runs once; then, while the
 * condition is true, the body runs and is followed by step. A condition that is false at the start
 * runs neither. The stream stores condition, init, step and body in that order, which differs from
 * the execution order.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;

import java.io.EOFException;
import java.util.Map;

final class ForStatement extends Statement
{
	protected Expression condition;
	protected Statement init;
	protected Statement step;
	protected Statement body;

	final void execute(int iterDepth, Context ctx)
	{
		this.init.execute(iterDepth, ctx);
		while (condition.evalBoolean(ctx))
		{
			this.body.execute(iterDepth, ctx);
			this.step.execute(iterDepth, ctx);
		}
	}

	// read
	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		// Each part must be present and must parse in turn; the first failure stops reading and
		// returns false.
		condition = Expression.read(in);
		if (condition == null)
		{
			return false;
		}
		if (!condition.parse(in, file))
		{
			return false;
		}
		init = parseStatement(in);
		if (init == null)
		{
			return false;
		}
		if (!init.read(in, file))
		{
			return false;
		}
		step = parseStatement(in);
		if (step == null)
		{
			return false;
		}
		if (!step.read(in, file))
		{
			return false;
		}
		body = parseStatement(in);
		if (body == null)
		{
			return false;
		}
		if (!body.read(in, file))
		{
			return false;
		}
		return true;
	}

	final boolean link(Map nametab, PcfFile file)
	{
		if (!condition.validate(nametab))
		{
			return false;
		}
		if (!init.link(nametab, file))
		{
			return false;
		}
		if (!step.link(nametab, file))
		{
			return false;
		}
		return body.link(nametab, file);
	}
}
