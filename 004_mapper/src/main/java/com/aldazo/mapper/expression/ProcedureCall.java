package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;

import java.io.EOFException;
import java.util.Map;

/*package*/ final class ProcedureCall extends Statement
{
	protected ProcedureStatement procedure;
	protected Expression[]       args;
	protected String             procName;

	final void execute (int stackDepth, Context context)
	{
		this.procedure.callAtDepth (stackDepth, context, this.args);
	}

	final void execute (int stackDepth, Context context, Expression[] callerArgs)
	{
		this.procedure.callAtDepth (stackDepth, context, callerArgs);
	}


	final String getName()
	{
		return this.procedure.name;
	}

	/*package*/ final boolean read (PcfDataInput dataInput, PcfFile dataFile)
			throws EOFException
	{
		// Get the name of the procedure that we are calling
		this.procName = dataInput.readString();

		// Get the number of arguments in this call
		int count = dataInput.readInt();
		this.args = new Expression[count];

		// Parse the list of Expressions used to populate the procedure arguments
		for (int i = 0; i < count; i++)
		{
			Expression arg = Expression.read (dataInput);
			if (arg == null)
			{
				return false;
			}

			if (arg.parse (dataInput, dataFile) == false)
			{
				return false;
			}

			this.args[i] = arg;
		}

		return true;
	}

	/*package*/ final boolean link (Map procedures, PcfFile file)
	{
		// Try and find the procedure with the given name
		ProcedureStatement procedure = (ProcedureStatement) procedures.get (this.procName);
		if (procedure == null)
		{
			return false;
		}
		this.procedure = (ProcedureStatement) procedure;

		// Link each of the arguments - see if each one validates
		for (int i = 0; i < this.args.length; i++)
		{
			if (this.args[i].validate (procedures) == false)
			{
				return false;
			}
		}

		return true;
	}

}
