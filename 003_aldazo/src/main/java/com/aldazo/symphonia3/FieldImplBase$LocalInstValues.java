/*
 * Extends the base instance values with a value accessor, a type definition and an index. All
 * three start as null or zero, along with the inherited text.
 */
package com.aldazo.symphonia3;

/*******************************************************************************
* Values Class for the FieldImplBase
*******************************************************************************/
final public class FieldImplBase$LocalInstValues
	extends FieldBase$InstValues
{
	public FieldImplBase$LocalInstValues(AbstractField f)
	{
		super(f);
		text		= null;
		localType	= null;
		field		= null;
		index	= 0;
	}
	//fields
	protected ValueAccessor   localType;
	protected TypeDefinition  field;
	protected int				index;
}
