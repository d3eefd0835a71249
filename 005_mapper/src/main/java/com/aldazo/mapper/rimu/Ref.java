package com.aldazo.mapper.rimu;

/**
 * Reference to a local data item.
 * The referent could be one of the primitive data types.
 *
 * A Ref represents any primitive without restricting how it is stored.
 */
public abstract class Ref extends Referent
{
    /**
     * Return the value object of this Ref
     */
    public abstract ValueObject getReferentValue();

    /**
     * Set the value of the referent
     */
    public abstract void setReferentValue(String value);

    /**
     * Set the value of the referent
     */
    public abstract void setReferentValue(boolean value);

    /**
     * Set the value of the referent
     */
    public abstract void setReferentValue(int value);

    /**
     * Set the value of the referent
     */
    public abstract void setReferentValue(double value);

    /**
     * Set the value of the referent
     */
    public abstract void setReferentValue(byte[] value);

    /**
     * Set the value of the referent
     */
    public abstract void setReferentValue(ValueObject value);

    /**
     * Give the encoded value of referent
     */
    public abstract String getEncodedValue();

    /**
     * Return the type of primitive
     */
    public abstract int getPrimitiveType();

    /**
     * Return the type of this object
     */
    public final int getType() { return LOCAL_REF; }
}
