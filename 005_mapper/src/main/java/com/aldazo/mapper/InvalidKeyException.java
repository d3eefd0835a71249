/*
 * Final MapperException subtype offering the same message-only and message-with-cause
 * constructors, each delegating directly to super.
 */
package com.aldazo.mapper;

/**
 *
 *	Thrown on Invalid Registry keys
 */
public final class InvalidKeyException extends MapperException
{
	public InvalidKeyException (final String msg)
	{
		super (msg);
	}

	public InvalidKeyException (final String message, final Throwable cause)
	{
		super (message, cause);
	}
}
