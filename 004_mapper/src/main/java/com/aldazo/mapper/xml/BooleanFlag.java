/*
 * A mutable boolean holder that starts false unless a value is given.
 */
package com.aldazo.mapper.xml;

final class BooleanFlag 
{ 
	BooleanFlag()
	{
		flag = false;
	}

	BooleanFlag(boolean val)
	{
		flag = val;
	}

	boolean flag;  
}
