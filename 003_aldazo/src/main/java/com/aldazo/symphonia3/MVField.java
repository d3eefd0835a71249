package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX methods associate with the meta data of a field object.  
 */

public interface MVField extends MVMessageElement
{
	/**
	 * Name of the field this meta data structure is associated with.
	 */
	public String getName();
	
	/**
	 * Determine if this field is specified as hidden in the meta knowledge.
	 */
	public boolean isHidden();
	
	/**
	 * Determine if this field is specified as required in the meta knowledge.
	 */
	public boolean isRequired();
	
	/** 
	 * Get the column justification (alignment) for this field.  
	 */
	public int getAlignment();

	/**
	 * Get the minimum number of characters this field must occupy.  If the value is lower than this
	 * after parsing, it will be right aligned, everything to the left will be filled, then left aligned.
	 * If the length is 0, then this is considered to mean "don't check".  This is the default if the 
	 * meta data object doesn't set it.
	 */
	public int getMinLength();
	
	/**
	 * Get the maximum number of characters this field may occupy.  If the value is higher than this,
	 * an error is logged but the data is truncated to the indicated size.
	 * If the length is 0, then this is considered to mean "don't check".  This is the default if the 
	 * meta data object doesn't set it.
	 * Implementation note: "don't check" is interpreted as "the largest integer value".
	 */
	public int getMaxLength();
	
	/**
	 * The minimum number of repeats the field must occur on output.
	 */
	public int getMinRepeats();
	
	/**
	 * The maximum number of repeats the field may occupy.  This should be an integer value rather
	 * than the MAX_REPEATS macro constant.  If set to 0, infinite repeats allowed.
	 */
	public int getMaxRepeats();

	/**
	 * Determine if this object is a composite field or not.
	 */
	public boolean isComposite();
	
	/**
	 * The C data type of this field.
	 */
	public int getDatatype();

	/**
	 * The default value to use for this field if a missing required field is encountered.  
	 * Only accessible if it was set when the MVMessageSet was built.  Otherwise an exception is thrown.
	 */
	public String getDefaultValue();

	/**
	 * The validation table associated with this field or null if no validation table
	 * is associated with this field.
	 */
	public MVValidationTable getValidationTable();

	/**
	 * The metadata object representing the composite definition associated with this
	 * field, or null if this field is not composite.
	 * @see MVMessageElement#getMessageSetName()
	 */
	public MVComposite getComposite();
	
	/**
	 * Returns true if this element is a variable part of the composite field.
	 */
	public boolean isVariable();

	/**
	 * Gets the variable type used by the variable part, if any; otherwise,
	 * 0 is returned.  Use the methods to obtain the variable part's actual
	 * data.
	 */
	public int getVariableType();

	/**
	 * Return a bitwise combination of the field's data type and its custom type
	 * indicating what data type is allowed.  If only custom types are allowed,
	 * this returns 0x83.
	 */
	public int getVariableDataType();

	/**
	 * Returns the MVComposite object which represents the composite to use
	 * for the variable part of the field, if allowed, or null if not allowed.
	 */
	public MVComposite getVariableCompositeType();
	
	/**
	 * Returns the MVCustom object which represents
	 * the custom type to use for the variable part of the field, if allowed,
	 * or null if not allowed.
	 */
	public MVCustom getVariableCustomType();	

	/**
	 * Returns the MVArray object which represents
	 * the array type to use for the variable part of the field, if allowed,
	 * or null if not allowed.
	 */
	public MVArray getVariableArrayType();
	
	/**
	 * Determine if this field has a situational rule.
	 */
	public boolean hasSituationalRule();
	
	/**
	 * Access the situation rules for this object.
	 */
	public String getSituationalRule();

	/**
	 * Determine if this field has advanced validation rules.
	 */
	public boolean hasAdvancedValidationRules();
	
	/**
	 * Access the advanced rules for this field.
	 */
	public MVAdvancedValidation getAdvancedValidationRules();
	
	/**
	 * Indicate if this field has a field presence indicator field.
	 */
	public boolean hasFieldPresenceIndicator();
}
