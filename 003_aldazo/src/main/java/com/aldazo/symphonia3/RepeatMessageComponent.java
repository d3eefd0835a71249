package com.aldazo.symphonia3;

public abstract class RepeatMessageComponent extends MessageComponent 
{
	protected RepeatMessageComponent(MessageElement elem)
	{
		super(elem);
	}
	
	/** Retrieves the value of the repeating element
	*/
	public String getValue()
	{
		return elem.getValue();
	}
	
	/** Removes the specified item from the array; note index should be checked
	* in bounds (0 to getElementCount -1)
	*/
	public void removeAt(int index)
	{
		elem.removeElementAt(index);
	}
	
	/** Removes all elements
	*/
	public void removeAll()
	{
		elem.removeAllElements();
	}
}
