/*
 * Orders ValueRef entries so enabled ones come before disabled ones, and enabled ones by
 * descending length of their shown name, the long name when useLongForm is set, otherwise the
 * label.
 */
package com.aldazo.symphonia3;

import java.util.Comparator;

final class SeparatorLengthComparator implements Comparator
{
   public SeparatorLengthComparator()
   {
   }

   public int compare(Object first, Object second)
   {
      ValueRef firstRef = (ValueRef)first;
      ValueRef secondRef = (ValueRef)second;

      if (!secondRef.info.isEnabled())
         return firstRef.info.isEnabled() ? -1 : 0;

      if (!firstRef.info.isEnabled())
         return 1;

      int lengthA = (secondRef.useLongForm) ?secondRef.info.getLongName().length() :secondRef.info.getLabel().length();
      int lengthB = (firstRef.useLongForm) ?firstRef.info.getLongName().length() :firstRef.info.getLabel().length();
      // Second length minus first sorts longer names first: lengths 3 and 5 give 2, so first goes
      // after second.
      return lengthA - lengthB;
   }

   public boolean equals(Object comparator)
   {
      return false;
   }
}
