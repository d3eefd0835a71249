package com.aldazo.symphonia3;

/**Message item within a message or segment group; refers either to a segment
* or to a segment group
*/
public interface MVMessageItem extends MVMessageElement
{
	/**Returns name of message item
	*/
	String getName();
	
	/**Returns if message item is required
	*/
	boolean isRequired();
	
	/**Returns minimum number of repeats allowed
	*/
	int getMinRepeats();
	
	/**Returns maximum number of repeats allowed
	*/
	int getMaxRepeats();
	
	/**Returns if message item is hidden
	*/
	boolean isHidden();
	
	/**Returns if message item represents a segment or a segment group
	*/
	int getMessageItemType();
	
	/**Returns underlying MVSegment object for this message item
	*/
	MVSegment getSegment();
	
	/**Returns underlying MVSegmentGroup object for this message item
	*/
	MVSegmentGroup getSegmentGroup();
	
	/**Returns message set that contains this message item
	*/
	MVMessageSet getMessageSet();
	
	/**Returns count of match list entries which provide criterion for if this
	* message item is considered to occur at the current point when parsing a message
	*/
	int getMatchListEntryCount();
	
	/**Returns match list entry from index 0 to getMatchListEntryCount() -1
	*/
	MVMatchListEntry getMatchListEntry(int nIndex);
	
	/**Determines if the specified repeat of the message item (0-based) has an associated
	* validation equation
	*/
	boolean hasValidationEquation(int nMessageRepeat);
	
	/**Returns the validation equation (if there is one)
	*/
	String getValidationEquation(int nMessageRepeat);
	

	/**Determines if a situational rule applies to this item
	*/
	boolean hasSituationalRule();
	
	/**Returns situational rule (if it exists)
	*/
	String getSituationalRule();
}
