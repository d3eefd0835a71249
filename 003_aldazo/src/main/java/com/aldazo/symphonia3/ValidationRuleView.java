/*
 * Adapts one AdvancedRule, returning its condition as descriptive text and its regular expression
 * unchanged.
 */
package com.aldazo.symphonia3;

final class ValidationRuleView implements MVAdvancedValidationRule {
   private AdvancedRule rule;

   ValidationRuleView(AdvancedRule rule) {
      this.rule = rule;
   }

   public final String getRule() {
      return this.rule.getCondition().describe();
   }

   public final String getRegExp() {
      return this.rule.getRegex();
   }
}
