/*
 * Gives a Context referent struct behaviour, with its field list built on the first getFields and
 * reused afterwards.
 */
package com.aldazo.mapper;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;

final class StructVariable implements IVariableStruct
{
	private Context context;
	private StructVariableList fieldList;
	
	StructVariable(Referent referent)
	{
		// Fails with ClassCastException when the referent is not a Context.
		this.context = (Context)referent;
	}

	public final String getTypeName()
	{
		return ((Referent)context).getTypeName();
	}
	
	public final IVariableList getFields()
	{
		if (null == fieldList)
		{
			fieldList = new StructVariableList(context);
		}
		
		return fieldList;
	}
	
	public final int getType()
	{
		return 1;
	}
}
