/*
 * Gives indexed and name-based access to a PcfDocument's message sets. Each MessageSetImpl view is
 * created on first request and cached in an array sized from the document's segment count at
 * construction.
 */
package com.aldazo.symphonia3;

final class MessageSetViewer implements MetaViewer {
   private PcfDocument source;
   private MessageSetImpl[] views;

   MessageSetViewer(PcfDocument source) {
      this.source = source;
      views = new MessageSetImpl[this.source.segmentCount];
   }

   public final int getMessageSetCount() {
      return this.source.segmentCount;
   }

   public final MVMessageSet getMessageSet(int index) {
      if (index < 0) {
         throw new BadParameterException("Specified index " + index + " is less than zero");
      } else if (index >= this.source.segmentCount) {
         throw new BadParameterException("Specified index " + index + " is too high");
      } else {
         if (null == this.views[index]) {
            this.views[index] = createView(index);
         }

         return this.views[index];
      }
   }

   /**
    * Case-insensitive linear scan that returns the first match through getMessageSet(int), so the
    * cached view is shared with index access. An unmatched, null or empty name throws
    * BadParameterException.
    */
   public final MVMessageSet getMessageSet(String name) {
      if (null != name && name.length() != 0) {
         for(int i = 0; i < this.source.segmentCount; ++i) {
            if (this.source.segments[i].name.equalsIgnoreCase(name)) {
               return this.getMessageSet(i);
            }
         }

         throw new BadParameterException("Specified message set " + name + " not found");
      } else {
         throw new BadParameterException("Specified name is null or empty");
      }
   }

   public final boolean hasVariableFields() {
      return this.source.extended;
   }

   private final MessageSetImpl createView(int index) {
      return new MessageSetImpl(this, this.source.segments[index]);
   }
}
