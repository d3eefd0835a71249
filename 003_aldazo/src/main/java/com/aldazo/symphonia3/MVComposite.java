package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX accessor methods used to access various parts
 * of composite meta knowledge.
 */

public interface MVComposite extends MVMessageElement
{
	/**
	 * Constant for a composite type normal type, code 0
	 */
	public static final int CompTypeNormal             = 0;
	
	/**
	 * Constant for a composite type using a presence indicator, code 1.
	 */
	public static final int CompTypeFieldPresenceIndicator    = 1;
	
	/**
	 * Name of this composite.
	 */
	public String getName();
	
	/**
	 * Retrieve the character code of the separator used by this composite.  
	 * Return value should be drawn from either the official Symphonia separator list or the Symphonia separator type list.  
	 * If the official list is used, they start at 0x1c and then count upwards.
	 * If the type list is used, they all have a value which is less than 0.
	 */
	public int getSeparatorType();
	
	/**
	 * Determine if this composite is a fixed width field or not.
	 */
	public boolean isFixedWidth();	
	
	/**
	 * Retrive the type of the composite field.
	 * @see #CompTypeNormal
	 * @see #CompTypeFieldPresenceIndicator
	 */
	public int getCompositeType();	
	
	/**
	 * Retrieve the character code of the special separator used by this composite.  
	 * Return value should be drawn from either the official Symphonia separator list or the Symphonia separator type list.  
	 * If the official list is used, they start at 0x1c and then count upwards.
	 * If the type list is used, they all have a value which is less than 0.
	 */
	public int getSpecialSeparatorType();
	
	/**
	 * Special separator string
	 */
	public String getSpecialSeparatorString();
	
	/**
	 * Determine the number of child elements of this composite.
	 */
	public int getFieldCount();
	
	/**
	 * Get the child by offset.
	 */
	public MVField	getField(int index);
	
	/**
	 * Get the child by name.  Return null if not found.
	 */
	public MVField	getField(String name);
	
	/**
	 * Determine if we have any syntax rules associated with this composite or not.
	 */
	public boolean	hasSyntaxRules();
	
	/**
	 * Access the MVSyntaxRules object if one exists.  Otherwise this will throw
	 * an IllegalOperationException().
	 */
	public MVSyntaxRules getSyntaxRules();
	
	/**
	 * Determine if an validation equation is associated with the indicated child
	 * field.
	 */
	public boolean hasValidationEquation(int fldIndex);
	
	/**
	 * Access the indicated field's validation equation.  An exception is thrown
	 * if there is no equation.
	 */
	public String getValidationEquation(int fldIndex);
}
