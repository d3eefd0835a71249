/*
 * Mutable state for one parse: group and depth stacks, the current root and group writers, two
 * lookup maps, and a spill buffer sized by the constructor's capacity.
 */
package com.aldazo.symphonia3;

import java.util.HashMap;
import java.util.Stack;

final class ParseContext {
   protected ValidationErrorMap cursor = new ValidationErrorMap();
   protected Stack groupStack;
   protected BitWriter currentRoot;
   protected BitWriter currentGroup;
   protected int currentDepth;
   protected Stack depthStack;
   protected int maxDepth;
   protected int position;
   protected HashMap typeIndex = new HashMap();
   protected HashMap nameIndex = new HashMap();
   protected ObjectSpillFile buffer;

   ParseContext(int capacity) {
      this.buffer = new ObjectSpillFile(capacity);
   }
}
