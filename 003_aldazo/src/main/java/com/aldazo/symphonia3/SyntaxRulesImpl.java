/*
 * Holds the syntax rules of a segment or composite and builds one wrapper per rule on first
 * request, choosing the wrapper class by the rule's type code. The paired and required wrappers
 * call back into resolveField, which turns a field index into the owner's cached field. For that
 * to work the owner must be a composite, reporting meta-type 1, or a segment.
 */
package com.aldazo.symphonia3;

final class SyntaxRulesImpl implements MVSyntaxRules
{
  // Ctor
  SyntaxRulesImpl(MVMessageElement owner, RuleSet ruleListDefinition)
  {
    this.owner = owner;
    this.ruleListDefinition = ruleListDefinition;
    // Stays null when the rule list is empty; getSyntaxRule then throws IllegalOperationException
    // for any index, before its range checks.
    syntaxRules = null;

    // Allocate the rule array
    if (0 != ruleListDefinition.getRules().size())
      syntaxRules = new MVSyntaxRuleBase[ruleListDefinition.getRules().size()];
  }

    
  public final int getSyntaxRuleCount()
  {
    return ruleListDefinition.getRules().size();
  }

    
  public final MVSyntaxRuleBase getSyntaxRule(int ruleIndex)
  {
    if (null == syntaxRules)
      throw new IllegalOperationException("Internal error");
    if (ruleIndex < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + ruleIndex
        + " is less than zero");
    }
    if (ruleIndex >= ruleListDefinition.getRules().size())
    {
      throw new BadParameterException(
        "Specified index "
        + ruleIndex
        + " is too high");
    }
    if (null != syntaxRules[ruleIndex])
    {
      return syntaxRules[ruleIndex];
    }
    else
    {
      SyntaxRule ruleDefinition = (SyntaxRule)(ruleListDefinition.getRules().get(ruleIndex));
      // Type codes 0 to 4 select paired, conditional, conditional-list, required and exclusive
      // wrappers; the paired and required wrappers report the same codes 0 and 3 from getType.
      switch (ruleDefinition.getRuleType())
      {
      case 0:
        syntaxRules[ruleIndex] = new PairedSyntaxRuleImpl(this, (PairedSyntaxRule)ruleDefinition);
        break;
      case 1:
        syntaxRules[ruleIndex] = new ConditionalRule(this, (ConditionalSyntaxRule)ruleDefinition);
        break;
      case 2:
        syntaxRules[ruleIndex] = new ConditionalListRule(this, (ConditionalListSyntaxRule)ruleDefinition);
        break;
      case 3:
        syntaxRules[ruleIndex] = new RequiredSyntaxRuleImpl(this, (RequiredSyntaxRule)ruleDefinition);
        break;
      case 4:
        syntaxRules[ruleIndex] = new ExclusiveRule(this, (ExclusiveSyntaxRule)ruleDefinition);
        break;
      }
      return syntaxRules[ruleIndex];
    }
  }


  // Helper: Resolve a field index to a field object (owner is a composite when its meta-type is 1)
  final MVField resolveField(int fieldIndex)
  {
    // Any meta-type other than 1 is treated as a segment, so in that case the owner must implement
    // MVSegment or the cast fails.
    if (owner.getMetaType() == 1)
      return ((MVComposite)owner).getField(fieldIndex);
    else
      return ((MVSegment)owner).getField(fieldIndex);
  }


  // Fields
  RuleSet ruleListDefinition;


  // Fields
  private MVSyntaxRuleBase[] syntaxRules;
  private MVMessageElement owner;
}
