package com.aldazo.symphonia3;

/**Meta information returned by MessageElement.getMetaData
*/
public final class MetaData
{

	/** Meta type Field, Composite, Segment, Group, Message or MessageSet 
	*/
	final static public int META_FIELD=0;

	/**Meta type Field, Composite, Segment, Group, Message or MessageSet 
	*/
	final static public int META_COMPOSITE=1;

	/**Meta type Field, Composite, Segment, Group, Message or MessageSet 
	*/
	final static public int META_SEGMENT=2;

	/**Meta type Field, Composite, Segment, Group, Message or MessageSet 
	*/
	final static public int META_GROUP=3;

	/**Meta type Field, Composite, Segment, Group, Message or MessageSet 
	*/
	public final static int META_MESSAGE=4;

	/**Meta type Field, Composite, Segment, Group, Message or MessageSet 
	*/
	final static public int META_MESSAGESET=5;


	//////////////////////////////////////////////////////////////////////////////
	// Data type
	final static public int META_SHORT=0;
	final static public int META_LONG=1;
	final static public int META_FLOAT=2;
	final static public int META_DOUBLE=3;
	final static public int META_STRING=4;
	final static public int META_BINARY=5;
	final static public int META_CUSTOM=6;
	final static public int META_ARRAY=7;
	final static public int META_VARIABLE=8;

	//////////////////////////////////////////////////////////////////////////////
	// Left justify, right justify, left with min length, right with min length
	final static public int META_LEFT=0;
	final static public int META_RIGHT=1;
	final static public int META_LEFTMIN=2;
	final static public int META_RIGHTMIN=3;
	final static public int META_LEFTMAX=4;
	final static public int META_RIGHTMAX=5;
	final static public int META_ZEROMIN=6;
	final static public int META_ZEROMAX=7;

	//////////////////////////////////////////////////////////////////////////////
	// Syntax rule types
	final static public int META_PAIRED=0; 
	final static public int META_CONDITIONAL=1; 
	final static public int META_CONDITIONALLIST=2; 
	final static public int META_REQUIRED=3;
	final static public int META_EXCLUSIVE=4; 

	//////////////////////////////////////////////////////////////////////////////
	// Variable types

	public final static int META_VAR_BASIC=0;

	public final static int META_VAR_COMPOSITE=1;

	public final static int META_VAR_CUSTOM=2;

	public final static int META_VAR_ARRAY=3;



	//////////////////////////////////////////////////////////////////////////////
	// Validation error setting types

	public final static int META_VE_ERROR=0;
	
	public final static int META_VE_IGNORE=1;

	public final static int META_VE_WARNING=2;


	
	/////////////////////////////////////////////////////////////////////////////
	// member data
	public int  type;             // META_FIELD etc
	public int  dataType;         // short, long, float, string, etc
	public String name;          // field name
	public int  minLength;        // minimum length of element
	public int  maxLength;        // maximum length of element
	public int  minRepeat;        // minimum repeat of element
	public int  maxRepeat;        // maximum repeat of element
	
	public boolean required;
	public boolean hidden; 

	public boolean choiceGroup; 
	public int  numChildren;      

	/** Underlying meta element this data describes
	*/
	public MVMessageElement pMetaElement;

	MetaData()
	{
		this.pMetaElement=null;
	}
	
	MetaData(MetaData src)
	{
		this.choiceGroup=src.choiceGroup; 
		this.dataType=src.dataType; 
		this.hidden=src.hidden; 
		this.maxLength=src.maxLength; 
		this.maxRepeat=src.maxRepeat; 
		this.minLength=src.minLength; 
		this.minRepeat=src.minRepeat; 
		this.name=src.name; 
		this.numChildren=src.numChildren; 
		this.pMetaElement=src.pMetaElement; 
		this.required=src.required; 
		this.type=src.type; 
	}

}
