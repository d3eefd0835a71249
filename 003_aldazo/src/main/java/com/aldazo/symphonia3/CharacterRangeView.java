/*
 * Read-only adapter that exposes a RangeSetting's enabled flag and its minimum and maximum as an
 * allowed character range.
 */
package com.aldazo.symphonia3;

final class CharacterRangeView implements MVCharacterRange {
   private RangeSetting range;

   CharacterRangeView(RangeSetting range) {
      this.range = range;
   }

   public final boolean isAllowed() {
      return this.range.isEnabled();
   }

   public final int getStartChar() {
      return this.range.getMinValue();
   }

   public final int getEndChar() {
      return this.range.getMaxValue();
   }
}
