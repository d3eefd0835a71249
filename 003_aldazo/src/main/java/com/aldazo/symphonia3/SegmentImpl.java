/*
 * Presents one segment definition (a Descriptor) as an MVSegment, either alone or inside a message
 * item that adds its own builder and rules. Field and match-list adapters are made on first
 * request and cached in arrays sized from the descriptor's field and subfield counts. Syntax rules
 * are fixed at construction: the item's rules are used when present, otherwise the segment's own,
 * otherwise none. createField passes the item's builder, a one-index field path and the item's
 * per-field rule to each FieldAdapter when an item context exists. Index-taking methods reject
 * values below 0 or at or above the matching count with BadParameterException.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

final class SegmentImpl implements MVSegment
{
  // Ctor
  SegmentImpl(MessageSetImpl messageSet, Descriptor segmentDefinition)
  {
    this.messageSet = messageSet;
    this.segmentDefinition = segmentDefinition;

    // Perform post-construction initialization
    fields = new FieldAdapter[this.segmentDefinition.getFieldCount()];
    matchListEntries = new MatchEntryAdapter[this.segmentDefinition.getSubfieldCount()];
    // Null means the segment has no syntax rules, which makes hasSyntaxRules false and
    // getSyntaxRules throw.
    syntaxRules = null;

    // Add syntax rules
    if (segmentDefinition.getSyntaxRules() != null)
      syntaxRules = new SyntaxRulesImpl(this, segmentDefinition.getSyntaxRules());
  }


  // Ctor with message item context
  SegmentImpl(MessageSetImpl messageSet, Descriptor segmentDefinition, MessageItemDef itemDefinition)
  {
    this.messageSet = messageSet;
    this.segmentDefinition = segmentDefinition;
    // This may be null, in which case the constructor and createField behave as for a segment with
    // no item context.
    this.itemDefinition = itemDefinition;

    // Perform post-construction initialization
    syntaxRules = null;

    // Item-level syntax rules take precedence over the segment's own
    if (null != itemDefinition && null != itemDefinition.getRules())
      syntaxRules = new SyntaxRulesImpl(this, itemDefinition.getRules());
    else if (segmentDefinition.getSyntaxRules() != null)
      syntaxRules = new SyntaxRulesImpl(this, segmentDefinition.getSyntaxRules());
    fields = new FieldAdapter[this.segmentDefinition.getFieldCount()];
    matchListEntries = new MatchEntryAdapter[this.segmentDefinition.getSubfieldCount()];
  }


  // Helper function: Create a field object for a given field-index
  private final FieldAdapter createField(int index)
  {
    FieldDef fieldDefinition = segmentDefinition.get(index);
    // An item without a builder is treated the same as no item, so its fields carry no builder,
    // path or rule.
    if (null != itemDefinition && null != itemDefinition.builder)
    {
    
      // We have a message item context
      
      IntList fieldPath = new IntList();
      
      // The path holds only this segment-level index; for example, index 3 gives the path [3].
      fieldPath.add_back(index);
      
      // The per-field rule is passed only when the item has rules and the field's validationFlags
      // is nonzero; for index 3 that rule is getRules().getChild(3), otherwise null.
      if (null != itemDefinition.getRules() && 0 != fieldDefinition.validationFlags)
      {
        return new FieldAdapter(
          messageSet,
          fieldDefinition,
          itemDefinition.builder,
          fieldPath,
          this,
          itemDefinition.getRules().getChild(index));
      }
      else
      {
        return new FieldAdapter(
          messageSet,
          fieldDefinition,
          itemDefinition.builder,
          fieldPath,
          this,
          null);
      }
    }
    else
    {
    
      // We have no message item context
      
      return new FieldAdapter(messageSet, fieldDefinition, this, null);
    }
  }

    
  // Helper function: Create a match-list object for a given mli
  private final MatchEntryAdapter createMatchListEntry(int index)
  {
    return new MatchEntryAdapter(segmentDefinition.getSubfield(index));
  }


  public final String getName()
  {
    return segmentDefinition.getName();
  }


  public final String getMessageSetName()
  {
    return messageSet.getName();
  }


  public final String getTag()
  {
    return segmentDefinition.getName();
  }


  public final int getSeparatorType()
  {
    return segmentDefinition.getSeparatorCode();
  }


  public final boolean isFixedWidth()
  {
    return segmentDefinition.isDeprecated();
  }


  public final int getMetaType()
  {
    return 2;
  }


  public final int getMatchListEntryCount()
  {
    return segmentDefinition.getSubfieldCount();
  }


  public final MVMatchListEntry getMatchListEntry(int index)
  {
    if (index < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is less than zero");
    }
    if (index >= segmentDefinition.getSubfieldCount())
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is too high");
    }
    // Entries are cached per index, so repeated calls return the same adapter.
    if (null == matchListEntries[index])
      matchListEntries[index] = createMatchListEntry(index);
    return matchListEntries[index];
  }


  public final int getFieldCount()
  {
    return segmentDefinition.getFieldCount();
  }


  public final MVField getField(int index)
  {
    if (index < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is less than zero");
    }
    if (index >= segmentDefinition.getFieldCount())
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is too high");
    }
    // Each field adapter is built once and then reused, so it keeps the item context and rule
    // chosen by createField.
    if (null == fields[index])
      fields[index] = createField(index);
    return fields[index];
  }


  public final MVField getField(String name)
  {
    if (null == name || 0 == name.length())
      throw new BadParameterException("Specified name is null or empty");
    // Names are compared without regard to case in index order, so with duplicate names the lowest
    // index wins; the result comes through getField(int) and so uses the same cache.
    for (int i = 0; i < segmentDefinition.getFieldCount(); i++)
      if (segmentDefinition.get(i).name.equalsIgnoreCase(name))
        return getField(i);
    throw new BadParameterException(
      "Field "
      + name
      + " not found in segment");
  }


  public final boolean hasSyntaxRules()
  {
    return !(null == syntaxRules);
  }


  public final MVSyntaxRules getSyntaxRules()
  {
    if (null == syntaxRules)
      throw new IllegalOperationException("Segment does not have syntax rules");
    return syntaxRules;
  }


  public final boolean hasValidationEquation(int fieldIndex)
  {
    if (fieldIndex < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + fieldIndex
        + " is less than zero");
    }
    if (fieldIndex >= segmentDefinition.getFieldCount())
    {
      throw new BadParameterException(
        "Specified index "
        + fieldIndex
        + " is too high");
    }
    // Rules come from the segment descriptor's records, not from any item context; MessageItemImpl
    // uses the item definition's rules instead.
    return !(null == segmentDefinition.getRecord(fieldIndex));
  }


  public final String getValidationEquation(int fieldIndex)
  {
    if (fieldIndex < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + fieldIndex
        + " is less than zero");
    }
    if (fieldIndex >= segmentDefinition.getFieldCount())
    {
      throw new BadParameterException(
        "Specified index "
        + fieldIndex
        + " is too high");
    }
    GuardedExpression ruleNode = segmentDefinition.getRecord(fieldIndex);
    if (null == ruleNode)
      throw new IllegalOperationException("Specified field does not have a validation equation");
    return ruleNode.describe(getField(fieldIndex).getName());
  }


  public final int getSegmentType()
  {
    // The ode test runs first, so a definition that also reports a notation segment gets 1.
    if (segmentDefinition.isOdeSegment())
      return 1;
    else if (segmentDefinition.isNotationSegment())
      return 2;
    else
      return 0;
  }


  public final int getSpecialSeparatorType()
  {
    int type = getSegmentType();
    if (0 == type)
      throw new IllegalOperationException("Segment does not have a special separator");
    else if (1 == type)
      return segmentDefinition.getOdeSeparatorType();
    else
      return segmentDefinition.getNotationSeparatorType();
  }


  public final String getSpecialSeparatorString()
  {
    int type = getSegmentType();
    // Because of short-circuiting, a type of 0 throws here before getSpecialSeparatorType is
    // called, so that method's own exception is never raised.
    if (0 == type || 17 != getSpecialSeparatorType())
      throw new IllegalOperationException("Segment does not have a special separator string");
    if (1 == type)
      return segmentDefinition.getOdeSeparatorString();
    else
      return segmentDefinition.getNotationSeparatorString();
  }


  // Fields
  private MessageSetImpl messageSet;
  /**
   * The next three fields are caches, each filled on the first call to its accessor and null until
   * then.
   */
  private Descriptor segmentDefinition;
  private MessageItemDef itemDefinition;
  private FieldAdapter[] fields;
  private MatchEntryAdapter[] matchListEntries;
  private SyntaxRulesImpl syntaxRules;
}
