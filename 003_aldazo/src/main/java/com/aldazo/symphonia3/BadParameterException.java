package com.aldazo.symphonia3;

/**
 * This exception indicates that a parameter passed into Symphonia 3 public routines
	* was not valid.  This should be caught or ignored.
 */
public class BadParameterException extends RuntimeException
{
	
	public BadParameterException(String msg)
	{
		super(msg);
	}
	
}
