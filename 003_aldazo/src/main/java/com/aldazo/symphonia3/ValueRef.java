/*
 * Binds a code to a NameEntry and picks which of its strings to show: the long name and alternate
 * description when useLongForm is set, otherwise the label and alternate label.
 */
package com.aldazo.symphonia3;

final class ValueRef
{
   int code;
   NameEntry info;
   boolean useLongForm;

   final String getDisplayName()
   {
      String retVal = "";

      if (useLongForm)
         retVal = info.getLongName();
      else
         retVal = info.getLabel();

      return retVal;
   }

   final String getDescription()
   {
      String retVal = "";

      if (useLongForm)
         retVal = info.getAltDescription();
      else
         retVal = info.getAltLabel();

      return retVal;
   }

   ValueRef(int code, NameEntry info, boolean useLongForm)
   {
      this.code = code;
      this.info = info;
      this.useLongForm = useLongForm;
   }
}
