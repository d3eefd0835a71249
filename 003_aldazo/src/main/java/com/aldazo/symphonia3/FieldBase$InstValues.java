package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

/*******************************************************************************
	* Values Class for the FieldBase
	******************************************************************************/
public class FieldBase$InstValues
{
	public FieldBase$InstValues(BaseField f)
	{
		AbstractMessageElement element;

		// Node type 2 elements do not contribute an index to the path
		if (f.parent.getNodeType() != 2)
		path.add_back(f.index);

		element=f.parent;
		while(!(element instanceof SegmentElement))
		{
			AbstractMessageElement parent = element.parent;
			if (parent.getNodeType() != 2)
				path.add_back(element.index);
			element=element.parent;
		}
		path.reverseList();
	}

	//fields
	protected short		kind = 0;
	protected String	text;
	private int			startPos;
	private int			endPos;
	private boolean		flag=false;

	static int setStartPos(FieldBase$InstValues x, int val)
	{
		x.startPos = val;
		return val;
	}
	static int getStartPos(FieldBase$InstValues x)
	{
		return x.startPos;
	}
	static int setEndPos(FieldBase$InstValues x, int val)
	{
		x.endPos = val;
		return val;
	}
	static int getEndPos(FieldBase$InstValues x)
	{
		return x.endPos;
	}
	static boolean setFlag(FieldBase$InstValues x, boolean val)
	{
		x.flag = val;
		return val;
	}
	static boolean getFlag(FieldBase$InstValues x)
	{
		return x.flag;
	}
	protected IntList          path = new IntList();          // Index path from the segment down to this field
	// the same index path under the name the composite code uses, and the cached value of a computed field
	protected IntList          indexList = path;
	protected int              flags = 0;
	protected String           rawValue;
}
