/*
 * Adds no state: both constructors hand the message and optional cause to AuthenticationException.
 */
package net.zalnoren.forms.lightweight.component;

public class LogOffException extends AuthenticationException 
{
	private static final long serialVersionUID = -8693501368464024791L;

	public LogOffException(String message)
	{
		super(message);
	}

	public LogOffException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
