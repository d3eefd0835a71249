package com.aldazo.mapper;

/**
 *
 *	Thrown when an argument is unexpectedly out of range or has an unexpected value
 */
public final class BadParameterException extends MapperException
{
	public BadParameterException (final String msg)
	{
		super (msg);
	}

	public BadParameterException (final String message, final Throwable cause)
	{
		super (message, cause);
	}
}
