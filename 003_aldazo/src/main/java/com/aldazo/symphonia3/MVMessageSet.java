package com.aldazo.symphonia3;

public interface MVMessageSet extends MVMessageElement
{	
	/**Returns name of message set
	*/
	String getName();
	
	/**Returns if message set is fixed width
	*/
	boolean isFixedWidth();
	
	/**Returns flag indicating if parsing and output trims segments
	*/
	boolean isTrimmingSegments();

	/**Returns flag indicating if separators are initialized from the parent
	*/
	boolean isInitializingSepsFromParent();

	/**Returns count of composites within message set
	*/
	int getCompositeCount();
	
	/**Lookup of composite via index from 0 to getCompositeCount() -1
	*/
	MVComposite getComposite(int nIndex);
	
	/**Lookup of composite via name
	*/
	MVComposite getComposite(String strName);
	
	/**Returns count of segment definitions
	*/
	int getSegmentCount();
	
	/**Lookup of segment via index from 0 to getSegmentCount() -1
	*/
	MVSegment getSegment(int nIndex);
	
	/**Lookup of segment via name
	*/
	MVSegment getSegment(String strName);
	
	/**Returns count of messages
	*/
	int getMessageCount();
	
	/**Lookup of message via index from 0 to getMessageCount() -1
	*/
	MVMessage getMessage(int nIndex);
	
	/**Lookup of message via name
	*/
	MVMessage getMessage(String strName);
	
	/**Returns count of validation tables defined
	*/
	int getValidationTableCount();
	
	/**Lookup of validation table via index (0 to getValidationTableCount -1)
	*/
	MVValidationTable getValidationTable(int nIndex);
	
	/**Lookup of validation table via name
	*/
	MVValidationTable getValidationTable(String strName);

	/**Retrieves a message set separator based on separator type code
	*/
	MVSeparator getSeparator(int nCode);
								 
	/**Sets a message set separator
	*/
	void setSeparator(int nCode, String strSeparator);

	/**Returns number of message type fields
	*/
	int getMessageTypeFieldCount();
	
	/**Lookup of name of field used to determine message type from 
	* 0 to getMessageTypeFieldCount -1
	*/
	String getMessageTypeField(int nIndex);

	/**Returns count of error settings
	*/
	int getValidationErrorSettingCount();

	/**Retrieves an MVValidationErrorSetting object for specified error number
	*/
	MVValidationErrorSetting getValidationErrorSettingForErrorNumber(int errNo);

	/**Alters a validation error level setting for specified error number
	*/
	void setValidationErrorSettingForErrorNumber(int errNo, int errType);

	/**Returns an error setting at an index between 0 and getValidationErrorSettingCount -1
	*/
	MVValidationErrorSetting getValidationErrorSetting(int index);

	/**Alters a validation error level setting at an index between 0 and getValidationErrorSettingCount -1
	*/
	void setValidationErrorSettingErrorType(int index, int nErrType);

	/** Returns flag indicating if initializing of validation error settings
	* from a parent should take place
	*/
	boolean isInitializingValidationErrSettingsFromParent();

	/** Sets flag indicating if initializing of validation error settings
	* from a parent should take place
	*/
	void setInitializeValidationErrSettingsFromParent(boolean value);

}
