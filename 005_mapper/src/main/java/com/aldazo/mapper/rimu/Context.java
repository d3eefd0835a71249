package com.aldazo.mapper.rimu;

/**
 * Reference to a RIMU object (i.e. context).
 * The names of its fields can be retrieved by getting the monikers.
 * A Context represents a rimu object.
 */
public abstract class Context extends Referent
{
    /**
     * Give the encoded value
     */
    public abstract String getEncodedValue();

    /**
     * Return a referent corresponding to the moniker
     */
    public abstract Referent getReferent(Moniker m);

    /**
     * Return a referent value corresponding to the moniker
     */
    public abstract ValueObject getReferentValue(Moniker m);

    /**
     * Set the referent m; not allowed by default
     */
    public void setReferent(Moniker m, Referent referent)
    {
        throw new RimuError(2504, "SetReferent Not Allowed");
    }

    /**
     * Method for detecting if an field is null
     */
    public abstract boolean isNull(Moniker moniker);

    /**
     * Method for detecting if an field is empty
     */
    public abstract boolean isEmpty(Moniker moniker);

    /**
     * Return the number of items of this context node
     */
    public abstract int getSize();

    /**
     * Get the monikers of this Context (as in keys() in Hashtable)
     */
    public abstract MonikerEnum getMonikers();

    /**
     * Whether an optional field exists
     */
    public abstract boolean optionalFieldExists(Moniker moniker);

    /**
     * Return the type of this object
     */
    public final int getType() { return LOCAL_CONTEXT; }
}
