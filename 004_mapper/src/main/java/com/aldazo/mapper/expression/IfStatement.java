/*
 * Two-way branch in which the condition picks the then or the else statement. read fails unless
 * both branch statements are present. Stream order is the condition, then the then-branch, then
 * the else-branch.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;

import java.io.EOFException;
import java.util.Map;

final class IfStatement extends Statement
{
	protected Expression condition;
	protected Statement thenBranch;
	protected Statement elseBranch;

	// execute
	final void execute(int iterDepth, Context ctx)
	{
		boolean value = condition.evalBoolean(ctx);
		if (value == true)
		{
			thenBranch.execute(iterDepth, ctx);
		}
		else
		{
			elseBranch.execute(iterDepth, ctx);
		}
	}

	// read
	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		condition = Expression.read(in);
		if (condition == null)
		{
			return false;
		}
		if (!condition.parse(in, file))
		{
			return false;
		}
		thenBranch = parseStatement(in);
		if (thenBranch == null)
		{
			return false;
		}
		if (!thenBranch.read(in, file))
		{
			return false;
		}
		elseBranch = parseStatement(in);
		if (elseBranch == null)
		{
			return false;
		}
		if (!elseBranch.read(in, file))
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
		// Linking visits the else branch before the then branch, and a failure in either one makes
		// link fail.
		if (!elseBranch.link(nametab, file))
		{
			return false;
		}
		return thenBranch.link(nametab, file);
	}
}
