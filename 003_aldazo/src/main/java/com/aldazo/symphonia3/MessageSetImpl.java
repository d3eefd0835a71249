/*
 * Presents one message set definition through the MV interfaces: composites, segments, messages,
 * validation tables, separators and validation error settings. For each kind there is an array of
 * wrappers sized from the definition at construction and filled on first request by the index
 * accessor, so repeated calls return the same object. Name lookups scan the definition
 * case-insensitively and then go through the index accessor, so both routes share one cache. The
 * setters write straight into the definition.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

final class MessageSetImpl implements MVMessageSet
{

  // Ctor
  MessageSetImpl(MessageSetViewer parent, MessageSetDef definition)
  {
    this.parent = parent;
    this.definition = definition;

    // Allocate child object arrays
    composites = new CompositeAdapter[this.definition.compositeCount];
    segments = new SegmentImpl[this.definition.segmentCount];
    messages = new MessageAdapter[this.definition.messageCount];
    validationTables = new ValidationTableAdapter[this.definition.elementDefCount];
    // The separator table has a fixed 22 slots, matching the 0 to 21 range that getSeparator and
    // setSeparator check.
    separators = new SeparatorImpl[22];
    // This count comes from a method on the definition, and the same call bounds
    // getValidationErrorSetting and the error-number scans.
    validationErrorSettings = new ValidationErrorAdapter[this.definition.getValidationErrorCount()];
  }


  // Helper function: Create a composite wrapper object
  private final CompositeAdapter createComposite(int index)
  {
    return new CompositeAdapter(this, definition.composites[index]);
  }
  
  
  // Helper function: Create a segment wrapper object
  private final SegmentImpl createSegment(int index)
  {
    return new SegmentImpl(this, definition.segments[index]);
  }
  
  
  // Helper function: Create a message wrapper object
  private final MessageAdapter createMessage(int index)
  {
    return new MessageAdapter(this, definition.messages[index]);
  }
  
  
  // Helper function: Create a validation table wrapper object
  private final ValidationTableAdapter createValidationTable(int index)
  {
    return new ValidationTableAdapter(definition.elementDefs[index]);
  }
  
  
  // Helper function: Create a separator wrapper object
  private final SeparatorImpl createSeparator(int index)
  {
    return new SeparatorImpl(definition.properties[index]);
  }
  
  
  // Helper function: Create a validation error setting wrapper object
  private final ValidationErrorAdapter createValidationErrorSetting(int index)
  {
    return new ValidationErrorAdapter(definition.getValidationErrorSetting(index));
  }
  
  
  // Return this message set's parent object
  final MessageSetViewer getParent()
  {
    // MessageItemImpl uses this to resolve a nested message set by name through the owning viewer.
    return parent;
  }


  public final String getName()
  {
    return definition.name;
  }


  public final String getMessageSetName()
  {
    return definition.name;
  }


  public final boolean isFixedWidth()
  {
    return definition.caseSensitive;
  }


  public final boolean isTrimmingSegments()
  {
    return definition.deprecated;
  }


  public final boolean isInitializingSepsFromParent()
  {
    return definition.exclusive;
  }


  public final int getMetaType()
  {
    // 5 is also the code MessageItemImpl.getMessageItemType reports for items that refer to a
    // nested message set.
    return 5;
  }


  public final int getCompositeCount()
  {
    return definition.compositeCount;
  }


  public final MVComposite getComposite(int index)
  {
    if (index < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is less than zero");
    }
    if (index >= definition.compositeCount)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is too high");
    }
    // The wrapper for definition.composites[index] is built once; later calls return the same
    // object.
    if (null == composites[index])
      composites[index] = createComposite(index);
    return composites[index];
  }


  public final MVComposite getComposite(String name)
  {
    if (null == name || 0 == name.length())
      throw new BadParameterException("Specified name is null or empty");
    // The match is case-insensitive on getName2 and the first hit wins, so among names differing
    // only by case the lowest index is returned.
    for (int i = 0; i < definition.compositeCount; i++)
      if (definition.composites[i].getName2().equalsIgnoreCase(name))
        return getComposite(i);
    throw new BadParameterException(
      "Composite "
      + name
      + " not found in message set");
  }


  public final int getSegmentCount()
  {
    return definition.segmentCount;
  }


  public final MVSegment getSegment(int index)
  {
    if (index < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is less than zero");
    }
    if (index >= definition.segmentCount)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is too high");
    }
    // Segments built here use the constructor without item context, so their fields and syntax
    // rules come from the segment definition alone.
    if (null == segments[index])
      segments[index] = createSegment(index);
    return segments[index];
  }


  public final MVSegment getSegment(String name)
  {
    if (null == name || 0 == name.length())
      throw new BadParameterException("Specified name is null or empty");
    // MessageItemImpl reaches this by composite name and casts the result to SegmentImpl, which
    // holds because getSegment(int) only stores SegmentImpl objects.
    for (int i = 0; i < definition.segmentCount; i++)
      if (definition.segments[i].getName().equalsIgnoreCase(name))
        return getSegment(i);
    throw new BadParameterException(
      "Segment "
      + name
      + " not found in message set");
  }


  public final int getMessageCount()
  {
    return definition.messageCount;
  }


  public final MVMessage getMessage(int index)
  {
    if (index < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is less than zero");
    }
    if (index >= definition.messageCount)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is too high");
    }
    if (null == messages[index])
      messages[index] = createMessage(index);
    return messages[index];
  }


  public final MVMessage getMessage(String name)
  {
    if (null == name || 0 == name.length())
      throw new BadParameterException("Specified name is null or empty");
    for (int i = 0; i < definition.messageCount; i++)
      if (definition.messages[i].name.equalsIgnoreCase(name))
        return getMessage(i);
    throw new BadParameterException(
      "Message "
      + name
      + " not found in message set");
  }


  public final int getValidationTableCount()
  {
    return definition.elementDefCount;
  }


  public final MVValidationTable getValidationTable(int index)
  {
    if (index < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is less than zero");
    }
    if (index >= definition.elementDefCount)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is too high");
    }
    if (null == validationTables[index])
      validationTables[index] = createValidationTable(index);
    return validationTables[index];
  }


  public final MVValidationTable getValidationTable(String name)
  {
    if (null == name || 0 == name.length())
      throw new BadParameterException("Specified name is null or empty");
    for (int i = 0; i < definition.elementDefCount; i++)
      if (definition.elementDefs[i].getName().equalsIgnoreCase(name))
        return getValidationTable(i);
    throw new BadParameterException(
      "Validation table "
      + name
      + " not found in message set");
  }


  public final MVSeparator getSeparator(int separatorAt)
  {
    if (separatorAt < 0)
    {
      throw new BadParameterException(
        "Specified separator "
        + separatorAt
        + " is too low");
    }
    // Positions outside 0 to 21 are rejected before the table is touched.
    if (separatorAt >= 22)
    {
      throw new BadParameterException(
        "Specified separator "
        + separatorAt
        + " is too high");
    }
    if (null == separators[separatorAt])
      separators[separatorAt] = createSeparator(separatorAt);
    return separators[separatorAt];
  }


  public final void setSeparator(int separatorAt, String value)
  {
    if (separatorAt < 0)
    {
      throw new BadParameterException(
        "Specified separator "
        + separatorAt
        + " is too low");
    }
    if (separatorAt >= 22)
    {
      throw new BadParameterException(
        "Specified separator "
        + separatorAt
        + " is too high");
    }
    // Writes the definition's property directly; any cached SeparatorImpl is left in place and
    // keeps referring to that same property object.
    definition.properties[separatorAt].setValue(value);
  }


  public final int getMessageTypeFieldCount()
  {
    return definition.importCount;
  }


  public final String getMessageTypeField(int matchListSchemeIndex)
  {
    // Builds a dotted path from the import's name followed by each index after a dot: name P with
    // indices 3 and 1 gives "P.3.1". Without indices the bare name is returned.
    String buffer = definition.imports[matchListSchemeIndex].getName();
    if (definition.imports[matchListSchemeIndex].hasIndices())
    {
      StringBuffer sb = new StringBuffer(buffer);
      IntList subPath = definition.imports[matchListSchemeIndex].getIndices();
    
      for (int element = 0; element < subPath.size(); ++element)
      {
        sb.append('.');
        sb.append(subPath.item(element));
      }
      
      return sb.toString();
    }
    
    return buffer;
  }


  public final MVValidationErrorSetting getValidationErrorSetting(int index)
  {
    if (index < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is less than zero");
    }
    if (index >= definition.getValidationErrorCount())
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is too high");
    }
    if (null == validationErrorSettings[index])
      validationErrorSettings[index] = createValidationErrorSetting(index);
    return validationErrorSettings[index];
  }


  public final MVValidationErrorSetting getValidationErrorSettingForErrorNumber(int errorNumber)
  {
    if (errorNumber < ErrorCodes.MinErrorCode)
    {
      throw new BadParameterException(
        "Specified error number "
        + errorNumber
        + " is too low");
    }
    // Accepted numbers run from ErrorCodes.MinErrorCode to 1052 inclusive; a number in that range
    // that no setting carries still fails after the scan.
    if (errorNumber > 1052)
    {
      throw new BadParameterException(
        "Specified error number "
        + errorNumber
        + " is too high");
    }
    int errorCount = definition.getValidationErrorCount();
    // A linear scan by error number; the hit is returned through getValidationErrorSetting, so the
    // cached wrapper for that index is reused.
    for (int i = 0; i < errorCount; i++)
      if (definition.getValidationErrorSetting(i).getErrorNumber() == errorNumber)
        return getValidationErrorSetting(i);
    throw new BadParameterException(
      "Invalid error number "
      + errorNumber);
  }


  public final void setValidationErrorSettingForErrorNumber(int errorNumber, int errorType)
  {
    if (errorNumber < ErrorCodes.MinErrorCode)
    {
      throw new BadParameterException(
        "Specified error number "
        + errorNumber
        + " is too low");
    }
    if (errorNumber > 1052)
    {
      throw new BadParameterException(
        "Specified error number "
        + errorNumber
        + " is too high");
    }
    // Only error types 0, 1 and 2 pass.
    if (errorType < 0 || errorType > 2)
    {
      throw new BadParameterException(
        "Error type is invalid");
    }
    int errorCount = definition.getValidationErrorCount();
    for (int i = 0; i < errorCount; i++)
    {
      if (definition.getValidationErrorSetting(i).getErrorNumber() == errorNumber)
      {
        // Only the first setting carrying this number is changed, because the loop returns at
        // once.
        definition.getValidationErrorSetting(i).setErrorType(errorType);
        return;
      }
    }
    throw new BadParameterException(
      "Invalid error number "
      + errorNumber);
  }


  public final void setValidationErrorSettingErrorType(int index, int errorType)
  {
    if (index < 0)
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is less than zero");
    }
    if (index >= definition.getValidationErrorCount())
    {
      throw new BadParameterException(
        "Specified index "
        + index
        + " is too high");
    }
    // Writes the definition's setting directly, leaving any cached wrapper for this index in
    // place.
    definition.getValidationErrorSetting(index).setErrorType(errorType);
  }


  public final int getValidationErrorSettingCount()
  {
    return definition.getValidationErrorCount();
  }


  public final boolean isInitializingValidationErrSettingsFromParent()
  {
    // Backed by the definition's customErrors flag, which the setter below writes.
    return definition.customErrors;
  }


  public final void setInitializeValidationErrSettingsFromParent(boolean value)
  {
    definition.customErrors = value;
  }


  // Fields
  private MessageSetViewer parent;
  private MessageSetDef definition;
  private CompositeAdapter[] composites;
  private SegmentImpl[] segments;
  private MessageAdapter[] messages;
  private ValidationTableAdapter[] validationTables;
  private SeparatorImpl[] separators;
  private ValidationErrorAdapter[] validationErrorSettings;
}
