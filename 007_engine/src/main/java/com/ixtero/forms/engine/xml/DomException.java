/*
 * Exception for DOM-related failures that passes its message and optional cause straight to
 * CombinedMessageException.
 */
package com.ixtero.forms.engine.xml;

import com.ixtero.forms.api.CombinedMessageException;

public class DomException extends CombinedMessageException
{

   public DomException(String message)
   {
      super(message);
   }

   public DomException(String message, Throwable cause)
   {
      super(message, cause);
   }

}
