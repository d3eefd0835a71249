package com.aldazo.symphonia3;

/**
 * This interface defines the getXXX methods for accessing the members
 * associated with the meta data of a message set's message meta knowledge.
 * 
 */
public interface MVMessage extends MVMessageElement
{
	/**
	 * Get the name of this message element
	 */
	public String getName();
	
	/**
	 * Determine the number of top level message elements not associated with the
	 * segment branch.
	 */
	public int getMessageItemCount();

	/**
	 * Get the indicated message item.
	 */
	public MVMessageItem getMessageItem(int index);
	
	/**
	 * Access the indicated message item by name.  
	 * WARNING: Don't try to use the other getMessageItem() method with an integer
	 * for this element.  This is really going to do a search by message item name rather
	 * than (as you may or may not expect) zero-offset access.
	 */
	public MVMessageItem getMessageItem(String name);

	/**
	 * Get the number of entries in the associated match list.
	 */
	public int getMatchListEntryCount();
	
	/**
	 * Access the indicated field from the associated match list.
	 */
	public MVMatchListEntry getMatchListEntry(int index);
}
