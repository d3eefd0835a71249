package com.aldazo.symphonia3;

/** Provides a wrapper for MessageElement
*/
public abstract class MessageComponent
{
	protected MessageElement elem;
	protected MessageComponent(MessageElement elem)
	{
		this.elem = elem;
	}
	
	public MessageElement getMessageElement()
	{
		return elem;
	}
	
	/** Returns name of this element
	*/
	public String getName()
	{
		return elem.getName();
	}

	/** Returns parent of this element, if any
	*/
	public abstract MessageComponent getParent();
		
	/** Returns full path name of this element
	*/
	public String getPath()
	{
		return elem.getPath();
	}

	/**Sets the value of this element to the value of another component
	*/
	public void setValue(MessageComponent comp)
	{
		elem.setValue(comp.elem.getValue());
	}

	/** Sets this item as empty
	*/
	public void setEmpty()
	{
		elem.setEmpty();
	}
	
	/** Sets this item as null (not present)
	*/
	public void setNull()
	{
		elem.setNull();
	}

	/** Returns if this entry is empty
	*/
	public boolean isEmpty()
	{
		return elem.isEmpty();
	}

	/** Returns if this entry is null
	*/
	public boolean isNull()
	{
		 return elem.isNull();
	}

	/** Returns if this item is present in message
	*/
	public boolean isPresent()
	{
		return elem.isPresent();
	}

	/** Returns count of direct child elements
	*/
	public int getElementCount()
	{
		return elem.getElementCount();
	}

	/**Lookup of single message element via index
	*/
	abstract public MessageComponent getElementAt(int nIndex); 

	/**Lookup of single message element via name
	*/
	abstract public MessageComponent getElementAt(String sName);

	/** Sets the value of this element
	*/
	public void setValue(String sValue)
	{
		elem.setValue(sValue);
	}

	/** Sets value as part of appropriately encoded message
	*/
	public void setEncodedValue(String sValue)
	{
		elem.setEncodedValue(sValue);
	}

	/** Returns value as part of appropriately encoded message
	*/
	public String getEncodedValue()
	{
		return elem.getEncodedValue();
	}
	
	/** Validates this element 
	*/
	public ValidationErrorCollection validate()
	{
		return elem.validate();
	}

	/** Validates this element, returning only error items (not warning)
	*/
	public ValidationErrorCollection validateWithErrorsOnly()
	{
		return elem.validateWithErrorsOnly();
	}
	
	/**Retrieves segment number where the element starts
	*/
	public int getSegmentNumber()
	{
		return elem.getSegmentNumber();
	}

	/**Retrieves segment number within the message where the element starts
	*/
	public int getSegmentNumberInMessage()
	{
		return elem.getSegmentNumberInMessage();		
	}

	/**Retrieves the separator of the given type used by this element
	*/
	public String getSeparatorValue(int nType)
	{
		return elem.getSeparatorValue(nType);
	}
	
	/**Sets the separator of the given type used by this element
	*/
	public void setSeparatorValue(int nType, String strValue)
	{
		elem.setSeparatorValue(nType, strValue);
	}
	
	/**Returns some user defined data that has been associated with this element
	*/
	public boolean getUserData(String sName, StringBuffer outVal)
	{
		return elem.getUserData(sName, outVal);
	}

}
