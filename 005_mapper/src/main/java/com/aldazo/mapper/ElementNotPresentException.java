package com.aldazo.mapper;

/**
 *
 *	Thrown when a requested element is not present
 */
public final class ElementNotPresentException extends MapperException
{
	public ElementNotPresentException (final String msg)
	{
		super (msg);
	}

	public ElementNotPresentException (final String message, final Throwable cause)
	{
		super (message, cause);
	}
}
