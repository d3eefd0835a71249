package com.aldazo.mapper;

/**
 * Interface to wrap data variables declared in the definition file - used to get/set data
 * in global variables collection.
 */
public interface IVariable
{

    /** Variable types **/
    public static final int    GVT_PRIMITIVE = 0;
    public static final int    GVT_STRUCTURE = 1;
    public static final int    GVT_VARIANT   = 2;
    public static final int    GVT_ARRAY     = 3;

    /** gets the definition name for the variable */
    public String getName();

    /** get the structure type of the variable */
    public int getType();

    /** get the value to be read / set */
    public IVariableValue getValue();

}
