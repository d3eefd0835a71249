package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX accessor methods used to access the members
 * of a match list entry, or a single line specification in a segment's match list.
 *
 * No XXX set methods exist.
 */
public interface MVMatchListEntry
{
	/**
	 * Retrieve the field hierarchy descriptor for this entry.
	 */
	public String getFieldPath();
	
	/**
	 * Retrieve the required value for this segment match list entry value.
	 */
	public String getValue();
}
