package com.aldazo.mapper.rimu;

/**
 * Represents a name (namespace qualified name) or position of an object
 * inside the context.
 *
 * Example of Moniker: order.lineitem[4].product
 * where [4] is to identify an item by position in an array.
 * The name of the moniker is "lineitem".
 */
abstract public class Moniker
{
    /*
     * Return the name of the moniker (The qualified name)
     */
    public abstract String toString();

    /*
     * Return the offset of the moniker or NO_OFFSET if no offset
     */
    public abstract int getOffset();

    /*
     * Return the type info of the moniker
     */
    public abstract int getTypeInfo();

    /*
     * Offset for the type when no offset exists
     */
    public static final int NO_OFFSET = -101010;

    /*
     * Name for NO-NAME moniker
     */
    public static final String NO_NAME = "NO-NAME";
}
