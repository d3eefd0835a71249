package com.aldazo.symphonia3;

/**Validation table maintained by MVMessageSet
*/
public interface MVValidationTable 
{
	/**Returns name of validation table
	*/
	String getName();
	/**Returns count of validation entries
	*/
	int getValidationEntryCount();
	/**Lookup of entry
	*/
	String getValidationEntry(int n);
	/**Lookup of entry description
	*/
	String getValidationEntryDescription(int n);
}
