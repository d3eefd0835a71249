/*
 * Call over collections that hands each iteration's rewritten arguments to a named procedure,
 * which link looks up in the name table. read stores the owning file before the base class reads
 * the arguments, and the procedure name follows them in the stream.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.RimuError;

import java.io.EOFException;
import java.util.Map;

final class CollectionCallStatement extends CallStatementBase
{
	protected PcfFile owner;
	protected ProcedureStatement collection;
	protected String collectionName;

	final void invoke(int iterDepth, Context ctx, Expression[] args2)
	{
		try
		{
			collection.callAtDepth(iterDepth, ctx, args2);
		}
		catch (RimuError e)
		{
			// Errors numbered below 10000 get a prefix naming the collection parameter. The error
			// is rethrown when the runtime log is marked valid or the severity is 2; otherwise it
			// is only recorded, and the iteration loop continues.
			if (e.getErrorNum() < 10000)
			{
				e.prefixMessage("Parameter in call over collections wasn't available");
			}
			ErrorLog log = owner.getRuntime();
			if (log.valid || 2 == e.getSeverity())
			{
				throw e;
			}
			log.addError(e);
		}
	}

	// read
	final boolean read(PcfDataInput in, PcfFile file) throws EOFException
	{
		owner = file;
		if (!super.read(in, file))
		{
			return false;
		}
		collectionName = in.readString();
		return true;
	}

	// link
	final boolean link(Map nametab, PcfFile file)
	{
		collection = (ProcedureStatement) nametab.get(collectionName);
		if (collection == null)
		{
			return false;
		}
		return super.link(nametab, file);
	}
}
