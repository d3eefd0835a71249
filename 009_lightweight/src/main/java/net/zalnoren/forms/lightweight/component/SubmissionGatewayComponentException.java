/*
 * Exception type for submission-gateway failures that can carry a cause and travels as a
 * ComponentServiceException.
 */
package net.zalnoren.forms.lightweight.component;

public class SubmissionGatewayComponentException extends ComponentServiceException
{
	private static final long serialVersionUID = 229483502873921229L;

	public SubmissionGatewayComponentException(String message) 
	{
		super(message);
	}

	public SubmissionGatewayComponentException(String message, Throwable e) 
	{
		super(message, e);
	}

}
