package com.aldazo.mapper.rimu;

/**
 * An indirect Reference to a local RIMU entity.
 *
 * A Referent is anything that can be used as the LHS, or RHS in a RIMU
 * statement to identify a specific value.
 */
public abstract class Referent
{
    public static final int LOCAL_NULL = 0;
    public static final int LOCAL_REF = 1;
    public static final int LOCAL_CONTEXT = 2;
    public static final int LOCAL_COLLECTION = 3;
    public static final int LOCAL_VARIANT = 4;

    /**
     * Return the name of this object
     */
    public abstract String getName();

    /**
     * Return the type of this object
     */
    public abstract int getType();

    /**
     * Give the encoded value
     */
    public static String getEncodedValue(Referent r)
    {
        switch (r.getType())
        {
            case Referent.LOCAL_REF: return ((Ref) r).getEncodedValue();
            case Referent.LOCAL_COLLECTION: return ((Collection) r).getEncodedValue();
            case Referent.LOCAL_VARIANT: case Referent.LOCAL_CONTEXT: return ((Context) r).getEncodedValue();
            default: return "";
        }
    }

    /**
     * Special case of null string, these are vital
     */
    public abstract boolean isThisNull();

    /**
     * Special case of empty string, these are vital
     */
     public abstract boolean isThisEmpty();

    /**
     * Give the type name of this object
     */
    public abstract String getTypeName();
}
