/*
 * Calls a procedure named in the stream, passing referents of its argument expressions. read
 * stores the name and parses each argument, link resolves the name to an IncludeDeclaration and
 * validates the arguments, and both execute and getName rely on that resolved declaration, so a
 * successful link must come first.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;

import java.io.EOFException;
import java.util.Map;

final class ProcedureCallStatement extends Statement
{
	protected String procName;
	protected IncludeDeclaration procedure;
	protected Expression[] args;
	protected boolean discardResult = false;

	// execute
	final void execute(int iterDepth, Context ctx)
	{
		Referent[] refs = new Referent[args.length];
		
		for (int i = 0; i < args.length; i++)
		{
			refs[i] = args[i].referent(ctx);
		}
		ExternalInvoker.invokeBooleanProcedure(procedure.label, procedure.name, refs, discardResult);
	}

	/**
	 * Returns the resolved declaration's name, not procName as read from the stream.
	 */
	final String getName()
	{
		return procedure.name;
	}

	// read
	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		procName = in.readString();
		int numargs = in.readInt();
		args = new Expression[numargs];
		for (int i = 0; i < numargs; i++)
		{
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

	// link
	final boolean link(Map nametab, PcfFile file)
	{
		// An unknown name fails the link, and a declaration of another type fails the cast with
		// ClassCastException.
		Declaration nmd = (Declaration) nametab.get(procName);
		if (nmd == null)
		{
			return false;
		}
		procedure = (IncludeDeclaration) nmd;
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
