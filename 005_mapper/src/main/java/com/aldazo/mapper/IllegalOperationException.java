/*
 * Final MapperException subtype; both constructors hand the message, and optionally a cause,
 * unchanged to the superclass.
 */
package com.aldazo.mapper;

/**
 *
 *	Thrown on invalid API operations
 */
public final class IllegalOperationException extends MapperException
{
	public IllegalOperationException (final String msg)
	{
		super (msg);
	}
	
	public IllegalOperationException (final String message, final Throwable cause)
	{
		super (message, cause);
	}
}
