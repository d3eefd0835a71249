/*
 * Exposes a required syntax rule as an ordered list of fields. Each stored field index is turned
 * into a field object on first request and cached, by going through the SyntaxRulesImpl that built
 * this rule, which asks its owning segment or composite for the field.
 */
package com.aldazo.symphonia3;

final class RequiredSyntaxRuleImpl implements MVRequiredSyntaxRule
{
  // Ctor
  RequiredSyntaxRuleImpl(MVSyntaxRules syntaxRules, RequiredSyntaxRule ruleDefinition)
  {
    this.syntaxRules = syntaxRules;
    this.ruleDefinition = ruleDefinition;

    // Allocate the field array
    requiredFields = new MVField[ruleDefinition.getFieldIndexes().length];
  }

    
  public final int getRequiredFieldsCount()
  {
    return ruleDefinition.getFieldIndexes().length;
  }

    
  public final MVField getRequiredField(int reqFieldNumber)
  {
    if (reqFieldNumber < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + reqFieldNumber
        + " is less than zero");
    }
    if (reqFieldNumber >= ruleDefinition.getFieldIndexes().length)
    {
      throw new BadParameterException(
        "Specified index "
        + reqFieldNumber
        + " is too high");
    }
    if (null != requiredFields[reqFieldNumber])
    {
      return requiredFields[reqFieldNumber];
    }
    else
    {
      int fieldIndex = ruleDefinition.getFieldIndexes()[reqFieldNumber];
      // The cast holds because SyntaxRulesImpl constructs this rule with itself as syntaxRules.
      MVField field = ((SyntaxRulesImpl)syntaxRules).resolveField(fieldIndex);
      requiredFields[reqFieldNumber] = field;
      return requiredFields[reqFieldNumber];
    }
  }


  public final int getType()
  {
    // 3 is the same type code SyntaxRulesImpl switches on to build required rules.
    return 3;
  }


  // Fields
  private MVSyntaxRules syntaxRules;
  private RequiredSyntaxRule ruleDefinition;
  private MVField[] requiredFields;
}
