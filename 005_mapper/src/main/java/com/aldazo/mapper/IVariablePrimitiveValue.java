package com.aldazo.mapper;

/**
 * This structure wraps data for a primitive type. This interface is implemented by <see cref="IVariable"/> for Primitives. 
 */
public interface IVariablePrimitiveValue extends IVariableValue
{
    /**
     * returns the primitve type, defined in <see cref="Mapper.Encore.API.TypeEnum"/> for integer types
     */

    public int getPrimitiveType();

    /**
     * Get the value as a Variant Object.
     */
    public VARIANT getValue();

    /**
     * Set the value using a Variant Object.
     */
    public void setValue(VARIANT variant);
}
