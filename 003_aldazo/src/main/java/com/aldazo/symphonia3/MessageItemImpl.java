/*
 * Exposes one message-item definition as a segment, a segment group or a nested message set,
 * chosen by the definition's kind (0, 1 or 2). Each accessor first checks that kind and throws
 * IllegalOperationException on a mismatch, then builds its wrapper on the first call and caches it
 * in a field. A segment item gets its own SegmentImpl carrying this item's context when the item's
 * builder has slots or the item has its own rules; otherwise it reuses the message set's segment
 * of the same composite name. Match-list entries are wrapped lazily per index from the
 * definition's instances.
 */
package com.aldazo.symphonia3;

final class MessageItemImpl implements MVMessageItem
{

  // Ctor
  MessageItemImpl(MessageSetImpl messageSet, MessageItemDef itemDefinition)
  {
    this.messageSet = messageSet;
    this.itemDefinition = itemDefinition;

    // Allocate the match-list array
    if (0 != this.itemDefinition.instanceCount)
      matchListEntries = new MatchEntryAdapter[this.itemDefinition.instanceCount];
  }


  public final String getName()
  {
    return itemDefinition.name;
  }


  public final String getMessageSetName()
  {
    return messageSet.getName();
  }


  public final boolean isRequired()
  {
    return itemDefinition.required;
  }


  public final int getMinRepeats()
  {
    return itemDefinition.minRepeat;
  }


  public final int getMaxRepeats()
  {
    return itemDefinition.maxRepeat;
  }


  public final boolean isHidden()
  {
    return itemDefinition.hidden;
  }


  // Item kinds: 0 = segment, 1 = segment group, 2 = nested message set
  public final int getMessageItemType()
  {
    // Kind 0 maps to 2, kind 1 to 3 and kind 2 to 5; any other kind gives 0.
    switch (itemDefinition.kind)
    {
    case 0:
      return 2;
    case 1:
      return 3;
    case 2:
      return 5;
    default:
      return 0;
    }
  }


  public final int getMetaType()
  {
    return getMessageItemType();
  }


  public final MVSegment getSegment()
  {
    if (0 != itemDefinition.kind)
      throw new IllegalOperationException("Message item is not a segment");
    if (null == segment)
    {
      // A dedicated SegmentImpl is needed so its fields see this item's builder and rules; without
      // either, the message set's segment looked up by name is reused.
      if (itemDefinition.builder.hasSlots() || itemDefinition.getRules() != null)
        segment = new SegmentImpl(messageSet, itemDefinition.composite, itemDefinition);
      else
        segment = (SegmentImpl)messageSet.getSegment(itemDefinition.composite.getName());
    }
    return segment;
  }


  public final MVSegmentGroup getSegmentGroup()
  {
    if (1 != itemDefinition.kind)
      throw new IllegalOperationException("Message item is not a segment group");
    if (null == segmentGroup)
      segmentGroup = new SegmentGroupImpl(messageSet, itemDefinition.group);
    return segmentGroup;
  }

    
  public final MVMessageSet getMessageSet()
  {
    if (2 != itemDefinition.kind)
      throw new IllegalOperationException("Message item is not a message set");
    if (null == nestedMessageSet)
      nestedMessageSet = (MessageSetImpl)messageSet.getParent().getMessageSet(itemDefinition.referencedSet.name);
    return nestedMessageSet;
  }

    
  public final int getMatchListEntryCount()
  {
    if (0 != itemDefinition.kind)
      throw new IllegalOperationException("Only segment message items have match-lists");
    // A null array means instanceCount was 0.
    if (null != matchListEntries)
      return matchListEntries.length;
    else
      return 0;
  }


  public final MVMatchListEntry getMatchListEntry(int index)
  {
    if (0 != itemDefinition.kind)
      throw new IllegalOperationException("Only segment message items have match-lists");
    if (index < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is less than zero");
    }
    // When the array is null the count is 0, so any index fails here before the array is read.
    if (index >= getMatchListEntryCount())
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is too high");
    }
    if (null == matchListEntries[index])
      matchListEntries[index] = new MatchEntryAdapter(itemDefinition.instances[index]);
    return matchListEntries[index];
  }


  public final boolean hasValidationEquation(int fieldIndex)
  {
    if (0 != itemDefinition.kind)
      throw new IllegalOperationException("Only segment message items have validation equations");
    if (fieldIndex < 0)
    {
      throw new BadParameterException(
        "Specified field index "
        + fieldIndex
        + " is less than zero");
    }
    // The bound is the composite's field count, so indexes match the fields of getSegment().
    if (fieldIndex >= itemDefinition.composite.getFieldCount())
    {
      throw new BadParameterException(
        "Specified field index "
        + fieldIndex
        + " is too high");
    }
    // Looks in the item definition's own rules, not in the composite segment's.
    return !(null == itemDefinition.getChild(fieldIndex));
  }


  public final String getValidationEquation(int fieldIndex)
  {
    if (0 != itemDefinition.kind)
      throw new IllegalOperationException("Only segment message items have validation equations");
    if (fieldIndex < 0)
    {
      throw new BadParameterException(
        "Specified field index "
        + fieldIndex
        + " is less than zero");
    }
    if (fieldIndex >= itemDefinition.composite.getFieldCount())
    {
      throw new BadParameterException(
        "Specified field index "
        + fieldIndex
        + " is too high");
    }
    GuardedExpression ruleNode = itemDefinition.getChild(fieldIndex);
    if (null == ruleNode)
      throw new IllegalOperationException("Specified field does not have a validation equation");
    // The rule text is built from the field's name, which is fetched through getSegment(), so this
    // may create the segment wrapper.
    return ruleNode.describe(getSegment().getField(fieldIndex).getName());
  }


  public final boolean hasSituationalRule()
  {
    return !(null == itemDefinition.situation);
  }


  public final String getSituationalRule()
  {
    if (null != itemDefinition.situation)
      return itemDefinition.situation.describe();
    else
      throw new IllegalOperationException("Message item does not have a situational rule");
  }


  // Fields
  private MessageSetImpl messageSet;
  private MessageItemDef itemDefinition;
  /**
   * The next three fields are caches, each filled on the first call to its accessor and null until
   * then.
   */
  private SegmentImpl segment;
  private SegmentGroupImpl segmentGroup;
  private MessageSetImpl nestedMessageSet;
  private MatchEntryAdapter[] matchListEntries;
}
