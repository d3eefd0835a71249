/*
 * Groups message definitions by name so that several can share one. add appends in call order, and
 * lookup copies the list into a new array, returning null for a name that was never added.
 */
package com.aldazo.symphonia3;

import java.util.ArrayList;
import java.util.HashMap;

class MessageIndex {
   private HashMap messagesByName = new HashMap(50);

   protected void add(String name, SegmentDef message) {
      ArrayList list = (ArrayList)this.messagesByName.get(name);
      if (list == null) {
         list = new ArrayList(2);
         this.messagesByName.put(name, list);
      }

      list.add(message);
   }

   public SegmentDef[] lookup(String name) {
      ArrayList list = (ArrayList)this.messagesByName.get(name);
      if (list == null) {
         return null;
      } else {
         SegmentDef[] messages = new SegmentDef[list.size()];
         list.toArray(messages);
         return messages;
      }
   }
}
