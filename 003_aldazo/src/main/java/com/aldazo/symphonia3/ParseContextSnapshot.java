/*
 * Saves a ParseContext's current group, current root and a copy of its group stack so that restore
 * can roll them back. Depth, position and the other fields are not saved.
 */
package com.aldazo.symphonia3;

import java.util.Stack;

final class ParseContextSnapshot {
   private ParseContext context;
   private BitWriter savedGroup;
   private BitWriter savedRoot;
   private Stack savedStack;
   private final PcfDocument messageSets;

   ParseContextSnapshot(PcfDocument messageSets, ParseContext context) {
      this.messageSets = messageSets;
      this.context = context;
      this.savedGroup = context.currentGroup;
      this.savedRoot = context.currentRoot;
      this.savedStack = (Stack)context.groupStack.clone();
   }

   final void restore() {
      this.context.currentGroup = this.savedGroup;
      this.context.currentRoot = this.savedRoot;
      // Cloned again so the saved copy stays intact and the snapshot can be restored more than
      // once.
      this.context.groupStack = (Stack)this.savedStack.clone();
   }
}
