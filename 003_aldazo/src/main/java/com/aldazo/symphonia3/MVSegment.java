package com.aldazo.symphonia3;

/**Segment definition within a message set
*/
public interface MVSegment extends MVMessageElement
{
	/**Segment type 
	*/
	final static public int SegTypeNormal=0;
	
	/**Segment type 
	*/
	final static public int SegTypeFieldPresenceIndicator=1;
	
	/**Segment type 
	*/
	final static public int SegTypeNameValuePair=2;

	/**Returns name of segment
	*/
	String getName();

	/**Returns tag of segment
	*/
	String getTag();

	/**Returns segment separator type
	*/
	int getSeparatorType();
	/**Returns if segment is fixed width
	*/
	boolean isFixedWidth();	
	/**Returns segment type (SegTypeNormal, SegTypeFieldPresenceIndicator or
	* SegTypeNameValuePair)
	*/
	int getSegmentType();
	/**Returns special separator type
	*/
	int getSpecialSeparatorType();
	
	/**Returns special separator
	*/
	String getSpecialSeparatorString();
	/**Returns count of match list entries which provide criterion for if this
	* segment is considered to occur at the current point when parsing a message
	*/
	int getMatchListEntryCount();
	
	/**Returns match list entry from index 0 to getMatchListEntryCount() -1
	*/
	MVMatchListEntry getMatchListEntry(int nIndex);

	/**Returns count of fields within segment
	*/
	int getFieldCount();
	
	/**Lookup of field via index
	*/
	MVField getField(int nIndex);
	
	/**Lookup of field via path
	*/
	MVField getField(String strPath);

	/**Returns true if syntax rules have been defined for this segment
	*/
	boolean hasSyntaxRules();
	
	/**Lookup of syntax rules
	*/
	MVSyntaxRules getSyntaxRules();

	/**Determines if the specified field (0-based) has an associated
	* validation equation
	*/
	boolean hasValidationEquation(int nField);
	
	/**Returns the validation equation (if there is one)
	*/
	String getValidationEquation(int nField);
}
