package com.aldazo.symphonia3;

/**Segment group definition, containing message items
*/
public interface MVSegmentGroup extends MVMessageElement
{
	/**Returns name of segment group
	*/
	String getName();
	
	/**Returns if segment group is a choice group
	*/
	boolean isChoiceGroup();

	/**Returns if segment group is an unordered group
	*/
	boolean isUnorderedGroup();
	
	/**Returns count of message items within segment group
	*/
	int getMessageItemCount();
	
	/**Lookup of message item via index
	*/
	MVMessageItem getMessageItem(int nIndex);

	/**Lookup of message item via name
	 */
	MVMessageItem getMessageItem(String strName);
}
