/*
 * Exposes a paired syntax rule as an ordered list of fields. Each stored field index is turned
 * into a field object on first request and cached, by going through the SyntaxRulesImpl that built
 * this rule, which asks its owning segment or composite for the field.
 */
package com.aldazo.symphonia3;

final class PairedSyntaxRuleImpl implements MVPairedSyntaxRule
{
  // Ctor
  PairedSyntaxRuleImpl(MVSyntaxRules syntaxRules, PairedSyntaxRule ruleDefinition)
  {
    this.syntaxRules = syntaxRules;
    this.ruleDefinition = ruleDefinition;

    // Allocate the field array
    pairedFields = new MVField[ruleDefinition.getFieldIndexes().length];
  }


  public final int getPairedFieldsCount()
  {
    return ruleDefinition.getFieldIndexes().length;
  }


  public final MVField getPairedField(int pairedFieldNumber)
  {
    if (pairedFieldNumber < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + pairedFieldNumber
        + " is less than zero");
    }
    if (pairedFieldNumber >= ruleDefinition.getFieldIndexes().length)
    {
      throw new BadParameterException(
        "Specified index "
        + pairedFieldNumber
        + " is too high");
    }
    if (null != pairedFields[pairedFieldNumber])
    {
      return pairedFields[pairedFieldNumber];
    }
    else
    {
      int fieldIndex = ruleDefinition.getFieldIndexes()[pairedFieldNumber];
      // The cast holds because SyntaxRulesImpl constructs this rule with itself as syntaxRules.
      MVField field = ((SyntaxRulesImpl)syntaxRules).resolveField(fieldIndex);
      pairedFields[pairedFieldNumber] = field;
      return pairedFields[pairedFieldNumber];
    }
  }


  public final int getType()
  {
    // 0 is the same type code SyntaxRulesImpl switches on to build paired rules.
    return 0;
  }


  // Fields
  private MVSyntaxRules syntaxRules;
  private PairedSyntaxRule ruleDefinition;
  private MVField[] pairedFields;
}
