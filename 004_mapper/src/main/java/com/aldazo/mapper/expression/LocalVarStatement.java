package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.RefValue;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.Map;

/*package*/ final class LocalVarStatement extends Statement
{
	protected PcfSymbol     type;
	protected NamedMoniker  target;
	protected Expression    initialiser;
	protected boolean       isConst;

	final void execute (int stackDepth, Context context)
	{
		if (this.initialiser != null)
		{
			try
			{
				ValueObject init = this.initialiser.evaluate (context);
				// An integer initialiser for a double variable is converted
				if (init.type() == 1 &&
				    ( (PcfValueSymbol) this.type ).getIndex() == 2)
				{
					init.intToDouble();
				}
				context.setReferent (this.target, new RefValue (init));
			}
			catch (RimuError e)
			{
				context.setReferent (this.target, this.type.createReferent (this.target.toString()));
				throw new RimuError (2036,
							    "Could not evaluate initialiser of local " + this.target.toString() + " - " + e.getMessage(),
								   e.getSeverity());
			}

		}
		else
		{
			context.setReferent (this.target, this.type.createReferent (this.target.toString()));
		}

	}

	/*package*/ final boolean read (PcfDataInput dataInput, PcfFile dataFile)
			throws EOFException
	{
		// Load the type of the local variable
		if (dataInput.getVersion() >= 65543)
		{
			// symbol references are stored by index

			int index = dataInput.readInt();
			this.type = dataFile.getDataTypes().findById(index);
		}
		else
		{
			// symbol references are stored by name
			String typeName = dataInput.readString();

			this.type = dataFile.getDataTypes().findByName(typeName);
		}

		if (null == this.type)
		{
			return false;
		}

		// Get the boolean indicating if this variable is a const
		this.isConst = dataInput.readBoolean();

		// Load the Moniker representing this local variable
		this.target = new NamedMoniker();
		if (this.target.readFrom (dataInput, dataFile) == false)
		{
			return false;
		}

		// Read a boolean indicating if there is an initialiser
		if (dataInput.readBoolean() == true)
		{
			// Parse the Expression for the initialiser
			this.initialiser = Expression.read (dataInput);
			if (this.initialiser == null)
			{
				return false;
			}
			if (this.initialiser.parse (dataInput, dataFile) == false)
			{
				return false;
			}
		}
		else
		{
			this.initialiser = null;
		}

		return true;
	}

	/*package*/ final boolean link (Map procedures, PcfFile file)
	{
		if (this.initialiser != null)
		{
			return this.initialiser.validate (procedures);
		}

		return true;
	}
}
