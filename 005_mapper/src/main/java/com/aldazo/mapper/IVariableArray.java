package com.aldazo.mapper;

/** 
 * Specifies features of a variable array. 
 */
public interface IVariableArray extends IVariableValue {
    public static final int    VA_CLEAR        = 0x1; /// Set, if the array supports clearing all items
    public static final int    VA_APPEND       = 0x2; /// Set, if the array supports append
    public static final int    VA_REMOVEAT     = 0x4; /// Set, if the array supports removing item at a specified index
    public int getSupportedOperations();

    /// Get count of items in array
    public int getCount();

    /// Get a specific item of the array
    public IVariableValue getItem(int index);

    /** Get the array item type. A value of type is returned from <see cref="IVariableValue.Type"/>. 
     *  If a structure, this item returns <see cref="IVariable.GVT_STRUCTURE"/> and the 
     *  the type name can be obtained from <see cref="IVariableStruct.TypeName"/>.
     *  If a variant, this item returns <see cref="IVariable.GVT_VARIANT"/> and the 
     *  the type name can be obtained from <see cref="IVariableVariant.TypeName"/>.
     *  If a primitive array, this item returns <see cref="IVariable.GVT_PRIMITIVE"/> and the 
     *  the type can be obtained from <see cref="IVariableArray.ArrayItemPrimitiveType"/>.
     */
    public int getArrayItemType();

    /**This returns the type name if the array contains a primitive, structure or variant type */
    public String getTypeName();

    /** This returns the primitive type, if the array does not contain a structure or variant */
    public int getArrayItemPrimitiveType();

    /** Append an item to the array (optional). This returns the newly create item for population */
    public IVariableValue append();

    /** Clear all items from the array (optional) */
    public void clear();

    /** Remove the item at the specified index (optional) */
    public void removeAt(int index);

}
