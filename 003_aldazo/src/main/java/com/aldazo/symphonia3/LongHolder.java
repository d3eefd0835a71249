/*
 * Mutable long cell, read and written only through static accessors that take the holder.
 */
package com.aldazo.symphonia3;

class LongHolder
{
   private long position;

   private LongHolder()
   {
   }

   /**
    * Returns the value just stored.
    */
   static long setPosition(LongHolder longWrapper, long newPosition)
   {
      longWrapper.position = newPosition;
      return longWrapper.position;
   }

   static long getPosition(LongHolder longWrapper)
   {
      return longWrapper.position;
   }

   LongHolder(ConstructorMarker marker)
   {
      this();
   }
}
