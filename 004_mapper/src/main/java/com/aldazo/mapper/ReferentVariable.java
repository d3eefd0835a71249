/*
 * Holds a named referent and builds its value wrapper on the first getValue, choosing the wrapper
 * class from the referent kind.
 */
package com.aldazo.mapper;

import com.aldazo.mapper.rimu.Referent;

final class ReferentVariable implements IVariable
{
	private Referent referent;
	private IVariableValue variableValue;
	
	ReferentVariable(Referent referent)
	{
		this.referent = referent;
	}
	
	public final String getName()
	{
		return referent.getName();
	}
	
	public final int getType()
	{
		// Once the wrapper exists its own getType answers; it equals the kind-derived code, since
		// the wrapper was chosen from it.
		if (variableValue != null)
			return variableValue.getType();
		
		// map the referent kind to the variable type
		switch (referent.getType())
		{	
		case 4: // variant context
			return 2;
		case 2: // struct context
			return 1;
		case 3: // collection
			return 3;
		case 1: // primitive
			return 0;
		}
		
		return 0;
	}
	
	public final IVariableValue getValue()
	{
		if (null == variableValue)
		{	
			// Codes 3, 0, 1 and 2 select the wrapper, which is kept and returned on later calls.
			switch(getType())
			{
			case 3:
				variableValue = new ReferentArrayVariable(referent);
				break;
			case 0:
				variableValue = new PrimitiveVariableValue(referent);
				break;
			case 1:
				variableValue = new StructVariable(referent);
				break;
			case 2:
				variableValue = new VariantVariable(referent);
				break;
			}	
		}
		
		return variableValue;
	}
}
