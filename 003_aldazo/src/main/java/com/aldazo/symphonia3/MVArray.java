package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX methods necessary to access the members
 * of the meta knowledge for an array.  No XXX set methods exist.  
 *
 */

public interface MVArray extends MVMessageElement
{
	/**
	 * Name of this array.
	 */
	public String getName();
	
	/**
	 * Data type of items in this array.
	 */
	public int getDataType();
	
	/**
	 * Separator string between values in this array.
	 */
	public String getArraySeparator();
	
	/**
	 * The MVCustom meta data object representing the contents of this array.  
	 * This Custom entry will be unnamed.  If the values are composites, they are found in
	 * the CompositeTypes list.
	 */
	public MVCustom getCustomType();
}
