/*
 * Calls an external procedure through ExternalInvoker with referents built from its argument
 * expressions. read loads the callee name and the arguments, link swaps the name for the
 * declaration found in the name table, and execute needs that link to have succeeded.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.io.EOFException;
import java.util.Map;

final class ExternalCallStatement extends Statement
{
	private ExternalStatement function;
	private Expression[] args;
	private String functionName;

	final void execute(int iterDepth, Context ctx)
	{
		Referent[] refs = new Referent[args.length];
		for (int i = 0; i < args.length; i++)
		{
			refs[i] = args[i].referent(ctx);
		}
		try
		{
			ExternalInvoker.invokeProcedure(function.label, function.name, refs);
		}
		catch (RimuError err)
		{
			throw err;
		}
		catch (Exception e)
		{
			throw new RimuError(2067, "Unexpected error when executing external function", 1);
		}
	}

	// read
	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		functionName = in.readString();
		int numargs = in.readInt();
		args = new Expression[numargs];
		for (int i = 0; i < numargs; i++)
		{
			// A null or unparsable argument stops reading at once and leaves later slots null.
			Expression expr = Expression.read(in);
			if (expr == null)
			{
				return false;
			}
			if (!expr.parse(in, file))
			{
				return false;
			}
			args[i] = expr;
		}
		return true;
	}

	final boolean link(Map nametab, PcfFile file)
	{
		Declaration nmd = (Declaration) nametab.get(functionName);
		if (nmd == null)
		{
			return false;
		}
		else
			function = (ExternalStatement)nmd;
		for (int i = 0, C = args.length; i < C; i++)
		{
			if (!args[i].validate(nametab))
			{
				return false;
			}
		}
		return true;
	}
}
