/*
 * A ComponentServiceException that always needs both a message and a cause.
 */
package net.zalnoren.forms.lightweight.component;

public class XxeInjectionException extends ComponentServiceException
{
	private static final long serialVersionUID = -4966869419294292144L;

	public XxeInjectionException(String message, Throwable t)
	   {
	      super(message, t);
	   }
}
