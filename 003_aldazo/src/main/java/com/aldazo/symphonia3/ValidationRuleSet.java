/*
 * Exposes AdvancedValidationRules through MVAdvancedValidation. Each rule is wrapped in a
 * ValidationRuleView on first request and then cached.
 */
package com.aldazo.symphonia3;

final class ValidationRuleSet implements MVAdvancedValidation {
   private AdvancedValidationRules source;
   private ValidationRuleView[] ruleViews;

   ValidationRuleSet(AdvancedValidationRules source) {
      this.source = source;
      // Sized once from the source's rule count. getRuleCount and the bounds check use this
      // array's length, not the source.
      ruleViews = new ValidationRuleView[this.source.getRuleCount()];
   }

   public final int getRuleCount() {
      return ruleViews.length;
   }

   public final MVAdvancedValidationRule getRule(int index) {
      if (index < 0) {
         throw new BadParameterException("Specified index " + index + " is less than zero");
      } else if (index >= this.getRuleCount()) {
         throw new BadParameterException("Specified index " + index + " is too high");
      } else {
         if (null == this.ruleViews[index]) {
            this.ruleViews[index] = new ValidationRuleView(this.source.getRule(index));
         }

         return this.ruleViews[index];
      }
   }

   public final String getRegExpWhenAllRulesAreFalse() {
      return this.source.getName();
   }
}
