/*
 * Adds no state to ComponentServiceException; both constructors pass the message and optional
 * cause straight to the superclass.
 */
package net.zalnoren.forms.lightweight.component;

public class PMSComponentException
    extends ComponentServiceException
{
  private static final long serialVersionUID = 8731579276200143968L;

  public PMSComponentException(String message)
  {
    super(message);
  }

  public PMSComponentException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
