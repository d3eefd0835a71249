/*
 * Presents a Context referent as a variant: fields are listed like a struct's, and the active
 * field is read from, and selected on, the context when it is a SelectedStructure.
 */
package com.aldazo.mapper;

import com.aldazo.mapper.expression.SelectedStructure;
import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Referent;

final class VariantVariable implements IVariableVariant
{
	private Context context;
	private StructVariableList fieldList;
	
	VariantVariable(Referent referent)
	{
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
	
	/**
	 * Contexts other than SelectedStructure report -1.
	 */
	public final int getActiveField()
	{
		if (context instanceof SelectedStructure)
		{
			SelectedStructure ss = (SelectedStructure)context;
			return ss.getCurrentIndex();
		}
		
		return -1;
	}
	
	/**
	 * activeField must lie in 0..getSize()-1. Selection calls getReferentAt, and for other
	 * contexts nothing happens after the checks.
	 */
	public final void setActiveField(int activeField)
	{
		if (activeField < 0)
		{
			throw new BadParameterException("Specified index " 
					+ activeField + " is less than zero");
		}
		
		if (activeField >= context.getSize())
		{
			throw new BadParameterException("Specified index " 
					+ activeField + " is too high");
		}
		
		if (context instanceof SelectedStructure)
		{
			((SelectedStructure)context).getReferentAt(activeField);
		}
	}
	
	public final int getType()
	{
		return 2;
	}
}
