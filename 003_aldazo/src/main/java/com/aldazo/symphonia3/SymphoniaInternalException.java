/*
 * Unchecked exception that keeps its own cause field, which two constructors set, and adds that
 * cause's text after the usual message in toString.
 */
package com.aldazo.symphonia3;

public final class SymphoniaInternalException extends RuntimeException 
{
	/**
	 * The cause is kept here, not passed to super, so getCause returns only what these
	 * constructors set, and null otherwise.
	 */
	private Throwable cause = null;

	public SymphoniaInternalException()
	{
		super();
	}
	
	public SymphoniaInternalException(String message)
	{
		super(message);
	}

	public SymphoniaInternalException(String message, Throwable cause)
	{
		super(message);
		this.cause=cause;
	}
	
	public SymphoniaInternalException(Throwable cause)
	{
		super();
		this.cause = cause;
	}
	public Throwable getCause()
	{
		return cause;
	}

	public final String toString()
	{
		String s=super.toString();
		if(cause!=null)
			s=new StringBuffer().append(s).append("\r\nCaused by:\r\n").append(cause.toString()).toString();
		return s;
	}
}
