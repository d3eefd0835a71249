package com.aldazo.mapper.rimu;

/**
 * Reference to a RIMU collection of objects, usually of uniform type.
 * This represents a collection of objects of the given type.
 */
public abstract class Collection extends Referent
{
	/**
	 * Type of the items in the collection
	 */
	public abstract int getArrayItemType();

	/**
	 * Primitive type of the items in the collection
	 */
	public abstract int getArrayItemPrimitiveType();

	/**
	 * Get the size of the collection
	 */
	public abstract int getSize();

	 /**
	  * Get referent i
	  */
	 public abstract Referent getReferent(int index);

	/**
	 * Go to referent j in referent i
	 */
	public abstract Referent getReferent(int index, int j);

	/**
	 * Get referent i
	 */
	public abstract ValueObject getReferentValue(int index);

	/**
	 * Give the encoded value
	 */
	public abstract String getEncodedValue();

	/**
	 * Whether element i is null
	 */
	public abstract boolean isNull(int index);

	/**
	 * Whether element i is empty-string
	 */
	public abstract boolean isEmpty(int index);

	 /**
	  * Set referent i; not allowed by default
	  */
	 public void setReferent(int index, Referent referent)
	 {
	     throw new RimuError(2502, "SetReferent Not Allowed");
	 }

	public abstract int getSupportedOperations();

	/**
	 * append an element, return the newly appended element
	 */
	public abstract Referent append();

	/**
	 * Remove an element
	 */
	public abstract void removeAt(int index);

	/**
	 * clear the items in the collection
	 */
	public abstract void clear();

	/**
	 * The type of this referent
	 */
	public final int getType() { return LOCAL_COLLECTION; }

	//operation flags, as returned by getSupportedOperations
	public static final int RC_CLEAR  = 1;
	public static final int RC_APPEND = 2;
	public static final int RC_REMOVEAT = 4;
}
