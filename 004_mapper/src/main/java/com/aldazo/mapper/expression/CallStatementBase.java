/*
 * Shared machinery for call statements that iterate over collections. read loads the argument
 * expressions followed by three index arrays, link validates every argument, and execute rewrites
 * the arguments and then calls invoke repeatedly. Value positions are replaced by cursor-backed
 * source paths, reference positions by next-target wrappers, and all other positions pass through
 * unchanged. Subclasses supply invoke and decide what each call does.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;

import java.io.EOFException;
import java.util.Map;

abstract class CallStatementBase extends Statement
{
	protected Expression[] args;
	/**
	 * refIndexes and refModes are parallel arrays: refModes[i] is the mode for the argument at
	 * position refIndexes[i].
	 */
	protected int[] refIndexes;
	protected int[] refModes;
	protected int[] valueIndexes;

	abstract void invoke(int iterDepth, Context ctx, Expression[] args2);

	final void execute(int iterDepth, Context ctx)
	{
		Resolvable colspec;
		Expression[] cargs = new Expression[args.length];
		// Only this first value cursor controls the loop below, so valueIndexes must hold at least
		// one entry. Example: with three args, valueIndexes {0} and refIndexes {2}, cargs[0]
		// becomes a source path, cargs[2] a next-target wrapper, and cargs[1] stays the original
		// args[1].
		colspec = ((CollectionExpression) args[valueIndexes[0]]).openCursor(ctx);
		cargs[valueIndexes[0]] =
			new SourcePathExpression(colspec);
		for (int i = 1; i < valueIndexes.length; i++)
		{
			cargs[valueIndexes[i]] =
				new SourcePathExpression(((CollectionExpression) args[valueIndexes[i]]).openCursor(ctx));
		}
		for (int i = 0; i < refIndexes.length; i++)
		{
			cargs[refIndexes[i]] =
				new NextTargetExpression((ScalarCollectionExpression) args[refIndexes[i]], refModes[i]);
		}
		// remaining arguments are passed through unchanged
		for (int argIndex = 0; argIndex < args.length; argIndex++)
		{
			boolean found = false;
			for (int i = 0; i < valueIndexes.length; i++)
			{
				if (valueIndexes[i] == argIndex)
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				for (int i = 0; i < refIndexes.length; i++)
				{
					if (refIndexes[i] == argIndex)
					{
						found = true;
						break;
					}
				}
			}
			if (!found)
			{
				cargs[argIndex] = args[argIndex];
			}
		}
		// invoke runs again on each pass while the first cursor still reports resolved; the other
		// cursors are not tested here.
		while (colspec.isResolved())
		{
			invoke(iterDepth, ctx, cargs);
		}
	}

	boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		int count = in.readInt();
		args = new Expression[count];
		for (int i = 0; i < count; i++)
		{
			Expression arg = Expression.read(in);
			if (arg == null)
			{
				return false;
			}
			if (!arg.parse(in, file))
			{
				return false;
			}
			args[i] = arg;
		}
		// The three index arrays come after all the argument expressions in the stream.
		refIndexes = in.readIntArray();
		refModes = in.readIntArray();
		valueIndexes = in.readIntArray();
		return true;
	}

	// link
	boolean link(Map nametab, PcfFile file)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (!args[i].validate(nametab))
			{
				return false;
			}
		}
		return true;
	}
}
