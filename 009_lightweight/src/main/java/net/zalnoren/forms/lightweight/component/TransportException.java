/*
 * Signals a failure in send and can be caught as a ComponentServiceException.
 */
package net.zalnoren.forms.lightweight.component;

public class TransportException extends ComponentServiceException
{
	private static final long serialVersionUID = 5093465946079217487L;

	public TransportException(String message) 
	{
		super(message);
	}

	public TransportException(String message, Throwable e) 
	{
		super(message, e);
	}

}
