package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

/**
 * A message the definitions do not know, kept when generic messages are collected
 * (<code>MessageFactory.setCreatingGenericMessages</code>): the segments found in the
 * input are its children, in order, so that they can be read, changed and written
 * back out like those of a known message.
 */
final class ErrorRecovery extends AbstractMessageElement
{
  private final PcfDocument document;
  private BitWriter encoder;
  private ElementCollection elements = new ElementCollection();
  private int elementCount = 0;
  private MetaData metaData;

  ErrorRecovery(PcfDocument document, BitWriter encoder)
  {
    super(null, 0);
    this.document = document;
    this.encoder = encoder;
  }

  ErrorRecovery(PcfDocument document, BitWriter encoder, AbstractMessageElement parent, int index)
  {
    super(parent, index);
    this.document = document;
    this.encoder = encoder;
  }

  final void addChild(SegmentElement element)
  {
    element.parent = this;
    element.index = this.elementCount;
    this.elements.add(element);
    this.elementCount += 1;
  }

  /* Takes the segments that follow from the input until none is found or the input ends */
  final boolean parseChildren(ParseContext context, ParseInput input)
  {
    while (!input.isDone())
    {
      String before = input.getTextAt(256);
      MatchResult match = this.document.findNextMatch(context, input, null, null, null, false);
      if (null == match || null == match.element || (!input.isDone() && before.equals(input.getTextAt(256))))
        break;
      addChild(match.element);
    }
    return this.elementCount != 0;
  }

  /* Writes the segments before the given one (all when null) into the encoder, so that it takes their separators */
  final void writeChildrenBefore(AbstractMessageElement child, BitWriter writer)
  {
    for (int i = 0; i < this.elementCount; i++)
    {
      AbstractMessageElement el = (AbstractMessageElement)this.elements.item(i);
      if (el == child)
        break;
      el.checkRules(writer, false, null);
    }
    writer.resetOutput();
  }

  final void release(ValidationErrorMap map)
  {
    for (int i = 0; i < this.elementCount; i++)
      map.removeError((AbstractMessageElement)this.elements.item(i));
    this.elements.clear();
    this.elementCount = 0;
  }

  final BitWriter getSeparators()
  {
    return this.encoder;
  }

  final void clearSeparatorValues(BitWriter encoder)
  {
    this.encoder = encoder;
    for (int i = 0; i < this.elementCount; i++)
      ((AbstractMessageElement)this.elements.item(i)).clearSeparatorValues(encoder);
  }

  final MessageSetDef getSegmentDef()
  {
    return this.document.segments[0];
  }

  final boolean checkRules(BitWriter tokenState, boolean ignoreEmpty, int[] separatorLength)
  {
    for (int i = 0; i < this.elementCount; i++)
    {
      AbstractMessageElement el = (AbstractMessageElement)this.elements.item(i);
      BitWriter elSep = el.getSeparators();
      elSep.resetOutput();
      el.checkRules(elSep, ignoreEmpty, separatorLength);
      tokenState.appendText(elSep.getOutput());
      elSep.resetOutput();
    }
    return true;
  }

  public final StringBuffer encodeBuffer()
  {
    this.encoder.resetOutput();
    checkRules(this.encoder, false, null);
    return this.encoder.getOutputBuffer();
  }

  final String getLabel()
  {
    return encodeBuffer().toString();
  }

  public final String getValue()
  {
    return getEncodedValue();
  }

  public final void setValue(String value)
  {
    setEncodedValue(value);
  }

  public final void setValue(byte[] value)
  {
    throw new IllegalOperationException("setValue(byte[]) can only be called on primitive binary fields");
  }

  public final String setEncodedValue(String value)
  {
    throw new IllegalOperationException("setEncodedValue() cannot be called on an unknown message");
  }

  public final byte[] getBinaryValue()
  {
    throw new IllegalOperationException("getBinaryValue() can only be called on primitive binary fields");
  }

  public final String getName()
  {
    return "";
  }

  public final int getNodeType()
  {
    return 0;
  }

  final StringBuffer appendPath(StringBuffer path)
  {
    if (null != this.parent)
      this.parent.appendPath(path);
    return path;
  }

  public final boolean isNull()
  {
    return false;
  }

  public final void setNull()
  {
  }

  public final boolean isEmpty()
  {
    return this.elementCount == 0;
  }

  public final void setEmpty()
  {
    removeAllElements();
  }

  public final boolean isPresent()
  {
    return !isEmpty();
  }

  public final MessageElement Clone()
  {
    return attach(this.parent);
  }

  final AbstractMessageElement attach(AbstractMessageElement parent)
  {
    ErrorRecovery clone = new ErrorRecovery(this.document, this.encoder, parent, this.index);
    for (int i = 0; i < this.elementCount; i++)
      clone.addChild((SegmentElement)((AbstractMessageElement)this.elements.item(i)).attach(clone));
    return clone;
  }

  public final ValidationErrorCollection validate()
  {
    return collectValidation(true);
  }

  public final ValidationErrorCollection validateWithErrorsOnly()
  {
    return collectValidation(false);
  }

  public final ValidationErrorCollection collectValidation(boolean checkRequired)
  {
    ValidationErrorCollection errors = new ValidationErrorCollection();
    validateInto(this.encoder, errors, checkRequired, !isChanged());
    return errors;
  }

  final void validateInto(BitWriter tokenState, ValidationErrorCollection errors, boolean checkRequired, boolean unchanged)
  {
    for (int i = 0; i < this.elementCount; i++)
      ((AbstractMessageElement)this.elements.item(i)).validateInto(tokenState, errors, checkRequired, unchanged);
  }

  public final int getElementCount()
  {
    return this.elementCount;
  }

  public final MessageElement getElementAt(int index)
  {
    return this.elements.item(index);
  }

  public final MessageElement getElementAt(String path)
  {
    for (int i = 0; i < this.elementCount; i++)
      if (this.elements.item(i).getName().equals(path))
        return this.elements.item(i);
    throw new BadParameterException("Segment " + path + " not found in unknown message");
  }

  public final ElementCollection getElementCollection(String path)
  {
    ElementCollection found = new ElementCollection();
    for (int i = 0; i < this.elementCount; i++)
      if (this.elements.item(i).getName().equals(path))
        found.add(this.elements.item(i));
    return found;
  }

  public final void removeElementAt(int index)
  {
    this.elements.removeAt(index);
    this.elementCount -= 1;
    setChanged(true);
    for (int i = index; i < this.elementCount; i++)
    {
      ((AbstractMessageElement)this.elements.item(i)).index = i;
      ((AbstractMessageElement)this.elements.item(i)).initialize();
    }
  }

  public final void removeAllElements()
  {
    this.elements.clear();
    this.elementCount = 0;
    setChanged(true);
  }

  public final MessageElement appendElement(String name)
  {
    throw new IllegalOperationException("appendElement() cannot be called on an unknown message");
  }

  public final MessageElement appendElement()
  {
    throw new IllegalOperationException("appendElement() cannot be called on an unknown message");
  }

  public final MessageElement getParent()
  {
    return this.parent;
  }

  public final MetaData getMetaData()
  {
    if (null == this.metaData)
    {
      this.metaData = new MetaData();
      this.metaData.type = 4;
      this.metaData.name = "";
      this.metaData.numChildren = this.elementCount;
      this.metaData.dataType = -1;
    }
    return this.metaData;
  }

  final boolean hasIndex(int index)
  {
    return index >= 0 && index < this.elementCount;
  }

  final boolean applyRuleTo(ParseInput input, ValidationErrorMap errors, Options options)
  {
    return false;
  }

  final int findChildIndex(String path, int type, boolean includeHidden)
  {
    if (path.length() != 0 || type != 1)
      throw new BadParameterException("Bad path in count item");
    return this.elementCount;
  }

  final int countSegments(boolean includeHidden)
  {
    return this.elementCount;
  }

  final int countFields(boolean includeHidden)
  {
    int total = 0;
    for (int i = 0; i < this.elementCount; i++)
      total += ((AbstractMessageElement)this.elements.item(i)).getElementCount();
    return total;
  }

  final int countRepeats(boolean includeHidden)
  {
    return 0;
  }

  final boolean hasRepeats()
  {
    return false;
  }

  final void initialize()
  {
    for (int i = 0; i < this.elementCount; i++)
      ((AbstractMessageElement)this.elements.item(i)).initialize();
  }

  final boolean matchesIndexes(IntList indexes, int current)
  {
    return false;
  }

  public final int getSegmentNumber()
  {
    throw new IllegalOperationException("getSegmentNumber() can only be called on components within a segment");
  }

  public final int getSegmentNumberInMessage()
  {
    throw new IllegalOperationException("getSegmentNumberInMessage() can only be called on components within a segment");
  }

  public final boolean getUserData(String key, StringBuffer value)
  {
    return false;
  }

  final void collectErrors(ValidationErrorMap map)
  {
    map.add(this);
    for (int i = 0; i < this.elementCount; i++)
      ((AbstractMessageElement)this.elements.item(i)).collectErrors(map);
  }
}
