/*
 * Wraps a referent's primitive value, translating between the ValueObject kind codes and the
 * VARIANT type codes used by callers, in both directions.
 */
package com.aldazo.mapper;

import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.ValueObject;

final class PrimitiveVariableValue implements IVariablePrimitiveValue
{
	private Ref ref;
	
	PrimitiveVariableValue(Referent referent)
	{
		// The referent is cast to Ref through Object, so a referent of another class fails here
		// with ClassCastException.
		this.ref = (Ref)(Object)referent;
	}
	
	/**
	 * Example: a string value, kind 3, reports primitive type 1, the same code VARIANT keeps in
	 * m_vType, so setValue can compare them directly.
	 */
	public final int getPrimitiveType()
	{
		// map the value kind to the primitive type
		switch (ref.getReferentValue().type())
		{
		case 6: // binary
			return 5;
		case 3: // string
			return 1;
		case 1: // integer
			return 2;
		case 2: // double
			return 3;
		case 0: // boolean
			return 4;
		case 5: // empty
			return 0;
		case 4: // null
			return -1;
		}
		
		return -1;
	}
	
	public final VARIANT getValue()
	{
		ValueObject vo = ref.getReferentValue();
		
		switch (vo.type())
		{
		case 6:
			return new VARIANT(vo.binaryValue());
		case 3:
			return new VARIANT(vo.stringValue());
		case 1:
			return new VARIANT(vo.intValue());
		case 2:
			return new VARIANT(vo.doubleValue());
		case 0:
			return new VARIANT(vo.booleanValue());
		case 5:
			return new VARIANT();
		case 4:
			return null;
		}
		
		return null;
	}
	
	public final void setValue(VARIANT newValue)
	{
		int type = getPrimitiveType();
		
		// A new value must match the current type unless the slot is empty (0) or null (-1), which
		// accept any type. Example: an integer slot (2) rejects a string VARIANT (1).
		if ((type != newValue.m_vType)
			&& (type != 0)
			&& (type != -1))
		{
			throw new BadParameterException(
				"Specified variant type is invalid");
		}
		
		// A VARIANT type outside 0..5 can only get here for an empty or null slot, and then
		// nothing is written.
		switch (newValue.m_vType)
		{
		case 0: // empty
			ref.setReferentValue(new ValueObject());
			break;
		case 1: // string
			ref.setReferentValue(newValue.m_sValue);
			break;
		case 2: // integer
			ref.setReferentValue(newValue.m_iValue);
			break;
		case 3: // double
			ref.setReferentValue(newValue.m_dValue);
			break;
		case 4: // boolean
			ref.setReferentValue(newValue.m_blValue);
			break;
		case 5: // binary
			ref.setReferentValue(newValue.m_binValue);
			break;
		}
	}
	
	public final int getType()
	{
		return 0;
	}
}
