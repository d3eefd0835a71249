package com.aldazo.mapper;

public interface IVariableStruct extends IVariableValue
{
    /**
    * returns the Type name if this is a structure or variant type
    */
    public String getTypeName();

    /**
     * Gets the values for all fields of a structure type, with the field value implementing <see cref="IVariable"/>.
     */
    public IVariableList getFields();

}
