package com.aldazo.symphonia3;

/**
 * This exception indicates that a method was called which is not legal or not allowed in the method.
 * This should be treated as a coding error and not simply ignored.
 */
public class IllegalOperationException extends RuntimeException
{
	
	public IllegalOperationException(String msg)
	{
		super(msg);
	}
	
}
