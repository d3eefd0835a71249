/*
 * Invokes an included declaration's procedure, leaving argument reading and validation to the base
 * class. read lets the base class consume its data before the callee name, so the stream must
 * follow that order. link resolves the name first and fails without calling the base link when it
 * is unknown.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;

import java.io.EOFException;
import java.util.Map;

final class FunctionCallStatement extends CallStatementBase
{
	protected IncludeDeclaration function;
	protected String functionName;
	protected boolean byRef = false;

	final void invoke(int iterDepth, Context ctx, Expression[] args2)
	{
		// Referents are built in argument order, so refs[i] matches args2[i] in the call.
		Referent[] refs = new Referent[args2.length];
		for (int i = 0; i < args2.length; i++)
		{
			refs[i] = args2[i].referent(ctx);
		}
		ExternalInvoker.invokeBooleanProcedure(function.label, function.name, refs, byRef);
	}

	// read
	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		if (!super.read(in, file))
		{
			return false;
		}

		functionName = in.readString();
		return true;
	}

	// link
	final boolean link(Map nametab, PcfFile file)
	{
		Declaration nmd = (Declaration) nametab.get(functionName);
		if (nmd == null)
		{
			return false;
		}
		function = (IncludeDeclaration) nmd;
		return super.link(nametab, file);
	}

}
