package com.aldazo.symphonia3;

/** Represents EDI data for a message element (e.g. a message field),
* or message itself
*/
public interface MessageElement
{

	// Node types, as returned by getNodeType

	final static public int NODE_PRIMITIVE=0; 	// leaf node such as a field

	final static public int NODE_COMPOSITE=1; 	// composite element

	final static public int NODE_REPEATING=2;	// repeating element

	final static public int NODE_MESSAGESET=3;	// message set

	// Separator types

	final static public int SP_SEGMENT=0; 		// segment reference

	final static public int SP_REPEAT=1; 		// repetition reference

	final static public int SP_NULL=2;			// null character in field

	final static public int SP_DECIMAL=3; 		// decimal place

	final static public int SP_FILLER=4; 			// filler character

	final static public int SP_FIELD1=5; 			// generic field separator 1

	final static public int SP_FIELD2=6; 			// generic field separator 2

	final static public int SP_FIELD3=7; 			// generic field separator 3

	final static public int SP_FIELD4=8; 			// generic field separator 4

	final static public int SP_FIELD5=9; 			// generic field separator 5

	final static public int SP_USER1=10;			// user-defined separator 1

	final static public int SP_USER2=11;			// user-defined separator 2

	final static public int SP_USER3=12;			// user-defined separator 3

	final static public int SP_USER4=13;			// user-defined separator 4

	final static public int SP_USER5=14;			// user-defined separator 5

	final static public int SP_STRING=17; 		// character value of field

	final static public int SP_MESSAGE=18; 		// message reference

	final static public int SP_GROUP=19;			// group reference

	final static public int SP_LENGTH=20;			// length of field

	/** Adds a named child element and returns it
	*/
	MessageElement appendElement(String sName);
	
	/** Adds an array element and returns it
	*/
	MessageElement appendElement();

	/** For arrays, removes all elements
	*/
	void removeAllElements();
	
	/** For arrays, removes a specific element
	*/
	void removeElementAt(int index);

	/**Lookup of single message element via index
	*/
	MessageElement getElementAt(int nIndex); 

	/**Lookup of single message element via name
	*/
	MessageElement getElementAt(String sName);

	/** Returns count of direct child elements
	*/
	int getElementCount();

	/** Validates element
	*/
	ValidationErrorCollection validate();

	/** Validates element, returning only error issues (no warnings)
	*/
	ValidationErrorCollection validateWithErrorsOnly();

	/** Clones element
	*/
	MessageElement Clone();

	/** Returns if element is present in message
	*/
	boolean isPresent();

	/** Sets item as empty
	*/
	void setEmpty();

	/** Returns if this item is considered empty
	*/
	boolean isEmpty();

	/** Sets item as null
	*/
	void setNull();

	/** Returns if this item is considered null
	*/
	boolean isNull();

	/** Returns node type of element,
	* NODE_PRIMITIVE, NODE_COMPOSITE, NODE_REPEATING or NODE_MESSAGESET
	*/
	int getNodeType();

	/** Returns name of message element
	*/
	String getName();

	/** Sets encoded value
	*/
	String setEncodedValue(String value);

	/** Returns encoded value as string
	*/
	String getEncodedValue();

	/** Sets value to string
	*/
	void setValue(String value);

	/** Sets value to byte array
	*/
	void setValue(byte[] barray); 

	/** Returns value as string.
	*/
	String getValue();

	/** Returns value as byte array
	*/
	byte[] getBinaryValue(); 

	/** Returns collection of elements for the given name
	*/
	ElementCollection getElementCollection(String name);

	/** Returns parent of this element
	*/
	MessageElement getParent();
	
	/** Returns index of this element
	*/
	int getElementIndex();

	/** Returns full path to this message element
	*/
	String getPath();

	/**Returns a MetaData object describing characteristics of this element
	*/
	MetaData getMetaData();
		
	/**Retrieves the separator of the given type used by this element
	*/
	String getSeparatorValue(int nType);

	/** Sets the separator of the given type used by this element
	*/
	void setSeparatorValue(int nType, String strValue);

	/**Retrieves segment number where the element starts
	*/
	int getSegmentNumber();

	/**Retrieves segment number within the message where the element starts
	*/
	int getSegmentNumberInMessage();

	/**Retrieves some user data associated with the element
	*/
	boolean getUserData(String sName, StringBuffer outVal);

	/**Gets the validation error setting for the specified index
	*/
	int getValidErrSettingErrType(int index);

	/**Sets the validation error setting for the specified index
	*/
	void setValidErrSettingErrType(int index, int errType);

	/** Returns count of unknown segments, and lookup of an unknown segment by index
	*/
	int getUnknownSegmentCount();
	MessageElement getUnknownSegment(int index);

}
