package com.aldazo.symphonia3;

public interface MetaViewer 
{
	/**Returns count of message sets
	*/
	int getMessageSetCount();

	/**Lookup of messageset by index (range is 0 to getMessageSetCount -1)
	*/
	MVMessageSet getMessageSet(int pos);

	/**Lookup of messageset by name
	*/
	MVMessageSet getMessageSet(String name);

	/**Returns true if the definitions have variable fields
	*/
	boolean hasVariableFields();
}
