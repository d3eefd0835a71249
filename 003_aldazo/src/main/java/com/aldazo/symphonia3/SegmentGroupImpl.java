/*
 * Wraps a segment group definition and hands out its children as MessageItemImpl objects, each
 * created on first request and cached by index. Every child gets this group's message set, so the
 * segments, groups or nested sets it yields resolve against that same set. Name lookup scans the
 * children case-insensitively and returns the first match through the index accessor.
 */
package com.aldazo.symphonia3;

final class SegmentGroupImpl implements MVSegmentGroup
{

  // Ctor
  SegmentGroupImpl(MessageSetImpl messageSet, SegmentGroupSpec groupDefinition)
  {
    this.messageSet = messageSet;
    this.groupDefinition = groupDefinition;

    // Allocate the message item array
    messageItems = new MessageItemImpl[this.groupDefinition.childCount];
  }


  // Helper function: Create a message item object for a given index
  private final MessageItemImpl createMessageItem(int index)
  {
    return new MessageItemImpl(messageSet, groupDefinition.children[index]);
  }


  public final String getName()
  {
    return groupDefinition.name;
  }


  public final String getMessageSetName()
  {
    return messageSet.getName();
  }


  public final boolean isChoiceGroup()
  {
    return groupDefinition.isLeading;
  }


  public final boolean isUnorderedGroup()
  {
    return groupDefinition.isMarked;
  }


  public final int getMetaType()
  {
    // 3 matches the code MessageItemImpl reports for segment-group items.
    return 3;
  }


  public final int getMessageItemCount()
  {
    return groupDefinition.childCount;
  }


  public final MVMessageItem getMessageItem(int itemIndex)
  {
    if (itemIndex < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + itemIndex
        + " is less than zero");
    }
    if (itemIndex >= groupDefinition.childCount)
    {
      throw new BadParameterException(
        "Specified index "
        + itemIndex
        + " is too high");
    }
    // A child is built once from groupDefinition.children[itemIndex]; later calls return the same
    // MessageItemImpl.
    if (null == messageItems[itemIndex])
      messageItems[itemIndex] = createMessageItem(itemIndex);
    return messageItems[itemIndex];
  }


  public final MVMessageItem getMessageItem(String name)
  {
    if (null == name || 0 == name.length())
      throw new BadParameterException("Specified name is null or empty");
    for (int i = 0; i < groupDefinition.childCount; i++)
      if (groupDefinition.children[i].name.equalsIgnoreCase(name))
        return getMessageItem(i);
    throw new BadParameterException(
      "Message item "
      + name
      + " not found in segment group");
  }


  // Fields
  private MessageSetImpl messageSet;
  private SegmentGroupSpec groupDefinition;
  private MessageItemImpl[] messageItems;
}
