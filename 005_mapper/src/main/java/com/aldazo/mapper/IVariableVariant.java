package com.aldazo.mapper;

/**
 * This interface wraps a variable implementing a TYPE_VARIANT, and provides access to all 
 * the members of the variant type, specifying the active field.
 */
public interface IVariableVariant extends IVariableValue
{
    /**
     * returns the Type name if this is a structure or variant type
     */
    public String getTypeName();

    /**
     * Gets the values for all fields of a variant type, with the field value implementing <see cref="IVariableValue"/>.
     */
    public IVariableList getFields();

    /**
     * get the active variant field in the variant collection
     */

    public int getActiveField();

    /**
     * set the active variant field in the variant collection
     */
    public void setActiveField(int activeField);


}
