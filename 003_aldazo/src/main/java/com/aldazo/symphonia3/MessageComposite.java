package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

/**
 * Composite message element holding the segments and groups described by a message definition.
 */
final class MessageComposite extends AbstractMessageElement implements Marker, ItemProvider, NodeVisitor
{
  /** Set when the cached validation results have to be rebuilt. */
  private boolean            active    = true;

  /** Changed flag, used when this element has no parent. */
  private boolean            presentFlag;

  /** Definition of this element. */
  private SegmentDef         definition;

  /** Child elements. */
  private ValueStack         childElements;

  /** Cached meta data. */
  private MetaData           metaData;

  /** Cached path to this element. */
  private String             pathCache;

  /** Errors recorded while parsing. */
  private ValidationErrorMap errorListeners;

  /** Cached validation errors. */
  private ValidationErrorCollection cachedErrors;

  /** Level-2 flag the cached validation errors were built with. */
  private boolean            cachedSubSegmentData;

  /** Segments that do not correspond to any child definition of this element. */
  private ArrayList             unknownSegments;

  /** Token state used for encoding. */
  protected BitWriter       encoder;

  /** Spill store shared with the child elements. */
  private ObjectSpillFile    context;

  final ValidationErrorMap getErrorListeners()
  {
    return errorListeners;
  }

  /**
   * Root-level constructor.
   *
   * @param definition definition of this message.
   */
  MessageComposite(SegmentDef definition)
  {
    super(null, 0);

    this.definition = definition;
    this.unknownSegments = new ArrayList();
    this.context = new ObjectSpillFile(definition.owner.owner.getCacheSegmentCount());
    this.childElements = new ValueStack(context, this, definition.count);
    this.errorListeners = new ValidationErrorMap();

    this.encoder = new BitWriter(definition.owner, definition.owner.caseSensitive, null);
    this.encoder.resetState(false, true, true);

    initMetaData();
  }

  /**
   * Child constructor.
   *
   * @param definition definition of this message.
   * @param parentElement the parent element.
   * @param index the child index of the element in the parent.
   */
  MessageComposite(SegmentDef definition, AbstractMessageElement parentElement, int index)
  {
    super(parentElement, index);

    this.definition = definition;
    this.unknownSegments = new ArrayList();
    this.context = ((MessageComposite)parentElement.findGroup()).getContext();
    this.childElements = new ValueStack(context, this, definition.count);
    this.errorListeners = new ValidationErrorMap();

    this.encoder = new BitWriter(definition.owner, definition.owner.caseSensitive, null);
    this.encoder.resetState(false, true, true);

    initMetaData();
  }

  /**
   * Child constructor with a parent encoder.
   *
   * @param definition definition of this message.
   * @param parentEncoder the parent composite's encoder, may be null.
   * @param parentElement the parent element.
   * @param index the child index of the element in the parent.
   */
  MessageComposite(SegmentDef definition, BitWriter parentEncoder, AbstractMessageElement parentElement, int index)
  {
    super(parentElement, index);

    this.definition = definition;
    this.unknownSegments = new ArrayList();
    this.context = ((MessageComposite)parentElement.findGroup()).getContext();
    this.childElements = new ValueStack(context, this, definition.count);
    this.errorListeners = new ValidationErrorMap();
    if (parentEncoder != null)
      this.encoder = new BitWriter(definition.owner, definition.owner.caseSensitive, parentEncoder);
    else
      this.encoder = new BitWriter(definition.owner, definition.owner.caseSensitive, null);

    this.encoder.resetState(false, true, true);

    initMetaData();
  }

  /**
   * Copy constructor.
   *
   * @param other the element to copy.
   */
  private MessageComposite(MessageComposite other)
  {
    super(other.parent, other.index);

    this.definition = other.definition;
    this.unknownSegments = new ArrayList();
    this.context = new ObjectSpillFile(definition.owner.owner.getCacheSegmentCount());
    this.childElements = new ValueStack(context, this, definition.count);
    this.errorListeners = new ValidationErrorMap();

    this.encoder = new BitWriter(other.encoder);
    this.encoder.resetState(false, false, true);

    initMetaData();
  }

  /**
   * Copy constructor attaching the copy to another parent.
   *
   * @param other the element to copy.
   * @param parentElement the parent element to copy onto.
   */
  private MessageComposite(MessageComposite other, AbstractMessageElement parentElement)
  {
    super(parentElement, other.index);

    this.definition = other.definition;
    this.unknownSegments = new ArrayList();
    this.context = parentElement.getContext();
    this.childElements = new ValueStack(context, this, definition.count);
    this.errorListeners = new ValidationErrorMap();

    this.encoder = new BitWriter(other.encoder);
    this.encoder.resetState(false, false, true);

    initMetaData();
  }

  /**
   * Reference constructor.
   *
   * @param definition definition of this message.
   * @param encoder the encoder to use.
   * @param context the spill store to use.
   */
  MessageComposite(SegmentDef definition, BitWriter encoder, ObjectSpillFile context)
  {
    super(null, 0);
    this.definition = definition;
    this.encoder = encoder;
    this.context = context;
    this.unknownSegments = new ArrayList();
    this.childElements = new ValueStack(context, this, definition.count);
    this.errorListeners = new ValidationErrorMap();

    initMetaData();
  }

  /**
   * Method to get a reference to the encoder for this element.
   *
   * @return Encoder for this element.
   */
  final BitWriter getSeparators()
  {
    return encoder;
  }

  /**
   * Method to get a reference to the definition for this element.
   *
   * @return Definition for this element.
   */
  final SegmentDef getDefinition()
  {
    return definition;
  }

  /**
   * Method to initialize meta data.
   */
  private final void initMetaData()
  {
    metaData = new MetaData();
    metaData.type = 4;
    metaData.name = definition.name;
    metaData.numChildren = definition.count;
    metaData.minLength = 0;
    metaData.maxLength = 0;
    metaData.minRepeat = 1;
    metaData.maxRepeat = 1;
    metaData.required = false;
    metaData.hidden = false;
    metaData.choiceGroup = false;
    metaData.dataType = -1;
    metaData.pMetaElement = definition.message;
  }

  /**
   * Internal method to release segment and group storage.
   *
   * @param errors Error mapping for this element.
   */
  final void release(ValidationErrorMap errors)
  {
    AbstractMessageElement child;

    for (int idx = 0; idx < definition.count; ++idx)
    {
      if ((child = childElements.getAt(idx)) != null)
      {
        child.initialize();
        switch (definition.children[idx].kind)
        {
        case 0:
          if (definition.children[idx].maxRepeat == 1)
            ((AbstractSegment)child).parent = null;
          else
            ((RepeatingElement)child).dispatch(errors);
          break;

        case 1:
          if ((definition.children[idx].maxRepeat == 1) || (definition.children[idx].group.selfRepeating))
            ((SegmentGroup)child).prune(errors);
          else
            ((RepeatingElement)child).dispatch(errors);
          break;

        case 2:
          ((GroupElement)child).release(errors);
          break;
        }
        childElements.clearAt(idx);
      }
    }
    for (int idx = 0; idx < unknownSegments.size(); ++idx)
    {
      SegmentElement segment = (SegmentElement)unknownSegments.get(idx);
      if (segment.isRequired())
      {
        if (segment instanceof AbstractSegment)
          ((AbstractSegment)segment).initialize();
        segment.parent = null;
      }
    }
    unknownSegments.clear();
    errorListeners.clear();
    encoder = null;
  }

  /**
   * Method to get the value of this container, the encoded text of its children.
   *
   * @return String representation of this container.
   */
  public final String getValue()
  {
    return getEncodedValue();
  }

  /**
   * Method to apply the rules of all children of this element, present or not.
   *
   * @param   encoder   not used, the own encoder is used instead
   * @param   label     true if the text represents all items in a group
   * @param   repeatIndexes repeat indexes passed on to the children
   *
   * @return boolean true if any rule changed something
   */
  final boolean checkRules(BitWriter encoder, boolean label, int[] repeatIndexes)
  {
    boolean changed = false;

    this.encoder.reset(true);
    for (int idx = 0; idx < definition.count; idx++)
    {
      AbstractMessageElement child = childElements.getAt(idx);
      if (child != null)
        changed = child.checkRules(this.encoder, label, repeatIndexes) || changed;
      else
      if ((definition.children[idx].required) && (!label))
      {
        AbstractMessageElement item = getChildElement(idx);
        changed = item.checkRules(this.encoder, false, repeatIndexes) || changed;

        childElements.clearAt(idx);
      }
      else
      if (definition.children[idx].kind == 0)
      {
        this.encoder.applyPrefix(definition.children[idx].composite.getName());
      }
      else
      if (definition.children[idx].kind == 1)
      {

      }
    }

    this.encoder.clearPending();
    return changed;
  }

  /**
   * Internal method to encode the children into a string buffer.
   *
   * @param   label     true if the text represents all items in a group.
   *
   * @return  StringBuffer with encoded text for this element.
   */
  final StringBuffer encodeContents(boolean label)
  {
    encoder.resetOutput();

    checkRules(encoder, label, new int[] { 0 });
    return encoder.getOutputBuffer();
  }

  /**
   * Method to encode this element, marking it as changed.
   *
   * @return StringBuffer containing the encoded text.
   */
  public final StringBuffer encodeBuffer()
  {
    setChanged(true);

    return encodeContents(false);
  }

  /**
   * Method to encode this element into a string.
   *
   * @return Encoded text of this element.
   */
  final String getLabel()
  {
    return encodeContents(true).toString();
  }

  /**
   * Method to set the new string value on this container.
   *
   * @param value New value to apply to this container.
   */
  public final void setValue(String value)
  {
    setEncodedValue(value);
  }

  /**
   * Method to set a new binary value. Not supported on this element.
   *
   * @param   value    New value to apply to this container.
   */
  public final void setValue(byte[] value)
  {
    throw new IllegalOperationException("setValue(byte[]) can only be called on primitive binary fields");
  }

  /**
   * Method to parse an encoded value into the children of this element.
   *
   * @param value New value to apply to this container.
   *
   * @return The part of the value that remains after parsing.
   */
  public final String setEncodedValue(String value)
  {
    setEmpty();
    if ((value != null) && (value.length() != 0))
    {
      ParseContext parseContext = definition.owner.owner.createParseState(encoder);

      encoder.reset(true);
      TextCursor dSource = new TextCursor(value);
      ArrayList parsed = new ArrayList();
      MatchResult match = definition.owner.owner.findNextMatch(parseContext, dSource, null, null, null, false);
      match.header = false;

      parsed.add(match);
      parseSegments(parseContext, parsed, new int[] { 0 }, dSource, null);
      value = dSource.getCurrent();

      encoder.clearPending();
    }

    setChanged(true);
    return value;
  }

  /**
   * Method to determine the name of this element's definition.
   *
   * @return String containing the name of the definition.
   */
  public final String getName()
  {
    return this.definition.name;
  }

  /**
   * Internal method to append the path to this element to a string buffer.
   *
   * @param pathBuf StringBuffer to append to.
   *
   * @return The StringBuffer that was passed in.
   */
  final StringBuffer appendPath(StringBuffer pathBuf)
  {
    if (null == parent)
      return pathBuf;

    if (null == pathCache)
    {
      parent.appendPath(pathBuf);
      pathBuf.append('[');
      if (index < 10)
        pathBuf.append((char)('0' + index));
      else
      if (index < 100)
      {
        pathBuf.append((char)('0' + index / 10));
        pathBuf.append((char)('0' + index % 10));
      }
      else
        pathBuf.append(index);
      pathBuf.append(']');
      pathCache = pathBuf.toString();
    }
    else
      pathBuf.append(pathCache);
    return pathBuf;
  }

  /**
   * Method to get this element's node type.
   *
   * @return Type of this node.
   */
  public final int getNodeType()
  {
    return 1;
  }

  /**
   * Method to determine whether this is a null field.
   *
   * @return always false.
   */
  public final boolean isNull()
  {
    return false;
  }

  /**
   * Has no effect on this element.
   */
  public final void setNull()
  {
  }

  /**
   * Method to determine if this container is empty.
   *
   * @return boolean indicating whether this container is empty.
   */
  public final boolean isEmpty()
  {
    AbstractMessageElement child;

    for (int idx = 0; idx < definition.count; idx++)
    {
      if (((child = childElements.getAt(idx)) != null) && (!child.isEmpty()))
        return false;
    }
    return true;
  }

  /**
   * Method to empty this container.
   */
  public final void setEmpty()
  {
    childElements.reset(false);
    setChanged(true);
  }

  /**
   * Method to determine whether this element is present, that is not empty.
   *
   * @return boolean indicating whether this element is present.
   */
  public final boolean isPresent()
  {
    return !isEmpty();
  }

  /**
   * Method to make a deep copy of this element.
   *
   * @return New clone of this MessageElement.
   */
  public final MessageElement Clone()
  {
    MessageComposite copy = new MessageComposite(this);

    copyChildrenTo(copy);
    return copy;
  }

  /**
   * Method to attach a copy of this element to a parent element.
   *
   * @param parentElement Element to attach the copy to.
   *
   * @return The attached copy.
   */
  final AbstractMessageElement attach(AbstractMessageElement parentElement)
  {
    MessageComposite copy = new MessageComposite(this, parentElement);

    copyChildrenTo(copy);
    return copy;
  }

  /**
   * Internal method to perform deep copy to the specified node.
   *
   * @param copy The node that the children will be copied to.
   */
  private final void copyChildrenTo(MessageComposite copy)
  {
    AbstractMessageElement child;

    for (int idx = 0; idx < definition.count; idx++)
    {
      if ((child = childElements.getAt(idx)) != null)
        copy.childElements.setAt(idx, child.attach(copy));
    }
  }

  /**
   * Method to validate this element and its children.
   *
   * @param encoder not used, the own encoder is used instead.
   * @param collection Collection of errors to append to.
   * @param validateSubSegmentData true to also report errors of level 2.
   * @param isClean        true if the element has not been changed.
   */
  final void validateInto(BitWriter encoder, ValidationErrorCollection collection, boolean validateSubSegmentData,
      boolean isClean)
  {
    String path;
    Iterator iterator;

    for (iterator = errorListeners.iterator(); iterator.hasNext();)
      collection.add(((ValidationErrorEntry)iterator.next()).resolve(this));

    this.encoder.reset(true);
    path = getPath();
    if (path.length() != 0)
      path = new StringBuffer().append(path).append("/").toString();
    for (int idx = 0; idx < definition.count; ++idx)
    {
      AbstractMessageElement child = childElements.getAt(idx);
      if (child != null)
        child.validateInto(this.encoder, collection, validateSubSegmentData, isClean);
      else
      if (definition.children[idx].required)
      {
        if (2 == definition.children[idx].kind)
        {
          child = getChildElement(idx);
          child.validateInto(this.encoder, collection, validateSubSegmentData, isClean);
          childElements.clearAt(idx);
        }
        else
        {
          String errMsg;
          int errCode, errLevel;

          if (0 == definition.children[idx].kind)
          {
            errMsg = "Required segment missing";
            errCode = ErrorCodes.ReqdSegmentMissingError;
          }
          else
          {
            errMsg = "Required group missing";
            errCode = ErrorCodes.ReqdGroupMissingError;
          }
          errLevel = getSeparators().getErrorCode(errCode);
          if ((0 == errLevel) || ((2 == errLevel) && (validateSubSegmentData)))
          {
            collection.add(
              new ValidationError(
                  new StringBuffer().append(path).append(definition.children[idx].name).toString(),
                  errMsg, errCode, errLevel));
          }
        }
      }
      else
      if (definition.children[idx].kind == 0)
      {
        this.encoder.applyPrefix(definition.children[idx].composite.getName());
        if (definition.children[idx].situation != null)
        {
          AbstractMessageElement item = getChildElement(idx);

          if (definition.children[idx].situation.evaluate(item))
          {
            int errLevel = getSeparators().getErrorCode(ErrorCodes.ReqdSituationalRuleError);
            if ((0 == errLevel) || ((2 == errLevel) && (validateSubSegmentData)))
            {
              collection.add(new ValidationError(item.getPath(),
                  "Required According to Situational Rule", ErrorCodes.ReqdSituationalRuleError, errLevel));
            }
          }
          childElements.clearAt(idx);
        }
      }
    }
    for (int idx = 0; idx < unknownSegments.size(); ++idx)
      ((SegmentElement)unknownSegments.get(idx)).validateInto(this.encoder, collection, validateSubSegmentData,
        isClean);

    this.encoder.clearPending();
  }

  /**
   * Method to determine if this element is valid, including errors of level 2.
   *
   * @return Collection containing validation errors identified for this container.
   */
  public final ValidationErrorCollection validate()
  {
    return collectValidation(true);
  }

  /**
   * Method to determine if this element is valid, without errors of level 2.
   *
   * @return Collection containing validation errors identified for this container.
   */
  public final ValidationErrorCollection validateWithErrorsOnly()
  {
    return collectValidation(false);
  }

  /**
   * Validates this element, reusing the cached result when caching is enabled and nothing changed.
   *
   * @param validateSubSegmentData true to also report errors of level 2.
   *
   * @return Collection containing validation errors identified for this container.
   */
  public final ValidationErrorCollection collectValidation(boolean validateSubSegmentData)
  {
    if (definition.owner.owner.isFrozen())
    {
      if (active || (cachedSubSegmentData != validateSubSegmentData))
      {
        cachedErrors = new ValidationErrorCollection();
        cachedSubSegmentData = validateSubSegmentData;
        validateInto(encoder, cachedErrors, validateSubSegmentData, ! isChanged());

        active = false;
      }
      return cachedErrors;
    }
    ValidationErrorCollection collection = new ValidationErrorCollection();

    validateInto(encoder, collection, validateSubSegmentData, ! isChanged());
    return collection;
  }

  /**
   * Method to get the number of children within this container.
   *
   * @return Number of elements contained within this node.
   */
  public final int getElementCount()
  {
    return (definition.groupInfo != null) ? definition.groupInfo.logicalCount : definition.count;
  }

  /**
   * Method to get the child element at this specified index, creating it if needed.
   *
   * @param index Index of the child element to look up.
   *
   * @return Child element specified by the index passed in.
   */
  final AbstractMessageElement getChildElement(int index)
  {
    AbstractMessageElement child;

    if (index < 0)
    {
      throw new BadParameterException(new StringBuffer()
          .append("Specified index ")
          .append(index)
          .append(" is less than zero").toString());
    }
    if (index >= definition.count)
    {
      throw new BadParameterException(new StringBuffer()
          .append("Specified index ")
          .append(index)
          .append(" is too high").toString());
    }
    if ((child = childElements.getAt(index)) == null)
    {
      switch (definition.children[index].kind)
      {
      case 0:
        if (definition.children[index].maxRepeat == 1)
          child = AbstractSegment.create(context, definition, definition.children[index], encoder, this, index, -1, true);
        else
          child = new RepeatingElement(definition, definition.children[index], encoder, this, index);
        break;

      case 1:
        if ((definition.children[index].maxRepeat == 1) || (definition.children[index].group.selfRepeating))
          child = new SegmentGroup(definition, definition.children[index], encoder, this, index);
        else
          child = new RepeatingElement(definition, definition.children[index], encoder, this, index);
        break;

      case 2:
        child = new GroupElement(definition, definition.children[index], encoder, this, index);
        break;
      }
      childElements.setAt(index, child);
      setTracking(true);
    }
    return child;
  }

  /**
   * Method to get a reference to the contained element at the specified (logical) index.
   *
   * @param index Zero-based reference to the child to retrieve.
   *
   * @return child element at the specified zero-based index.
   */
  public final MessageElement getElementAt(int index)
  {
    if (definition.groupInfo != null)
    {
      int[] counts = definition.groupInfo.counts;
      int logicalIndex = 0;

      if (index < 0)
      {
        throw new BadParameterException(new StringBuffer()
            .append("Specified index ")
            .append(index)
            .append(" is less than zero").toString());
      }
      if (index >= definition.groupInfo.logicalCount)
      {
        throw new BadParameterException(new StringBuffer()
            .append("Specified index ")
            .append(index)
            .append(" is too high").toString());
      }
      int idx = 0;

      // Find the child holding the logical index and the offset within it.
      for (idx = 0; idx < definition.count; idx++)
      {
        if (logicalIndex + counts[idx] > index)
        {
          logicalIndex = index - logicalIndex;
          break;
        }
        logicalIndex += counts[idx];
      }

      AbstractMessageElement item = childElements.getAt(idx);

      if (item == null)
      {
        switch (definition.children[idx].kind)
        {
        case 0:
          if (definition.children[idx].maxRepeat == 1)
            item = AbstractSegment.create(context, definition, definition.children[idx], encoder, this, idx, -1, true);
          else
            item = new RepeatingElement(definition, definition.children[idx], encoder, this, idx);
          break;

        case 1:
          if ((definition.children[idx].maxRepeat == 1) || (definition.children[idx].group.selfRepeating))
            item = new SegmentGroup(definition, definition.children[idx], encoder, this, idx);
          else
            item = new RepeatingElement(definition, definition.children[idx], encoder, this, idx);
          break;

        case 2:
          item = new GroupElement(definition, definition.children[idx], encoder, this, idx);
          break;
        }
        childElements.setAt(idx, item);
        setTracking(true);
      }
      if (counts[idx] > 1)
        return item.getElementAt(logicalIndex);
      else
        return item;
    }
    return getChildElement(index);
  }

  /**
   * Method to get a reference to the contained element at the specified path.
   *
   * @param path The path to the element to retrieve.
   *
   * @return Element at the specified path.
   */
  public final MessageElement getElementAt(String path)
  {
    String name = "";
    String lPath = "";
    String subPath = new String(path);

    int pos;
    int idx;

    pos = StringUtils.findFirstOf(subPath, "./[");

    if (pos == -1)
      name = subPath;
    else
    {
      name = subPath.substring(0, pos);
      if (subPath.charAt(pos) != '[')
        pos++;

      lPath = subPath.substring(pos);
    }
    if ((parent != null) && (name.equalsIgnoreCase("(parent)")))
    {
      if (lPath.length() > 0)
        return parent.getElementAt(lPath);
      else
        return parent;
    }

    if (definition.groupInfo != null)
    {
      int[] counts = definition.groupInfo.counts;
      int logicalIndex = 0;

      for (idx = 0; idx < definition.count; idx++)
      {
        if (counts[idx] > 1)
        {
          AbstractMessageElement item = null;

          try
          {
            item = childElements.getAt(idx);
            if (null == item)
            {
              item = new SegmentGroup(definition, definition.children[idx], encoder, this, idx);
              childElements.setAt(idx, item);
            }

            return item.getElementAt(path);
          }
          catch (BadParameterException e)
          {
            // Not found in this group, keep searching.
          }
        }

        if (name.equalsIgnoreCase(definition.children[idx].name))
        {
          if (lPath.equals(""))
            return getChildElement(idx);

          if (definition.children[idx].kind == 1)
          {
            if ((definition.children[idx].group.selfRepeating) && (lPath.charAt(0) == '['))
            {
              pos = StringUtils.findFirstOf(lPath, "]");
              if (pos + 2 > lPath.length())
                return getChildElement(idx);
              lPath = lPath.substring(pos + 2); // skip the closing bracket and the separator
            }
          }
          return getChildElement(idx).getElementAt(lPath);
        }
        logicalIndex += counts[idx];
      }
    }
    else
    {
      for (idx = 0; idx < definition.count; idx++)
      {
        if (name.equalsIgnoreCase(definition.children[idx].name))
        {
          if (lPath.equals(""))
            return getChildElement(idx);

          if (definition.children[idx].kind == 1)
          {
            if ((definition.children[idx].group.selfRepeating) && (lPath.charAt(0) == '['))
            {
              pos = StringUtils.findFirstOf(lPath, "]");
              if (pos + 2 > lPath.length())
                return getChildElement(idx);
              lPath = lPath.substring(pos + 2); // skip the closing bracket and the separator
            }
          }
          return getChildElement(idx).getElementAt(lPath);
        }
      }
    }
    throw new BadParameterException(
      new StringBuffer().append("Child ").append(name).append(" not found in message ").append(definition.name).toString());
  }

  /**
   * Method to get a collection of references to contained elements matching
   * the specified path.
   *
   * @param path Path to the element(s) to retrieve.
   *
   * @return Collection of elements matching the specified path.
   */
  public final ElementCollection getElementCollection(String path)
  {
    String name = ""; // Name of next child element
    String lPath = "";
    String subPath = new String(path);

    int pos;
    int idx;

    pos = StringUtils.findFirstOf(subPath, "./[");

    if (pos == -1)
      name = subPath;
    else
    {
      // Next child's identifier.
      name = subPath.substring(0, pos);

      if (subPath.charAt(pos) != '[')
        pos++;

      // The rest of the path.
      lPath = subPath.substring(pos);
    }

    ElementCollection collection = new ElementCollection(definition.count);

    if (name.equals("*"))
    {
      for (idx = 0; idx < definition.count; idx++)
      {
        AbstractMessageElement child = childElements.getAt(idx);

        if (child != null)
        {
          MessageItemDef def = definition.children[ idx ];

          if ( (def.kind == 1) && (def.transparent) )
            collection.addAll( child.getElementCollection(path) );
          else if ( lPath.length() == 0 )
          {
            collection.add( child );
          }
          else if (!child.isEmpty() || def.required)
          {
            collection.addAll(child.getElementCollection(lPath));
          }
        }
      }
      return collection;
    }
    else if (definition.groupInfo != null)
    {
      int logicalIndex = 0;
      int[] counts = definition.groupInfo.counts;

      for (idx = 0; idx < definition.count; idx++)
      {
        if (counts[idx] > 1)
        {
          AbstractMessageElement item = null;

          try
          {
            item = childElements.getAt(idx);
            if (null == item)
            {
              item = new SegmentGroup(definition, definition.children[idx], encoder, this, idx);
              childElements.setAt(idx, item);
            }

            return item.getElementCollection(path);
          }
          catch (BadParameterException e)
          {
            // Not found in this group, keep searching.
          }
        }
        if (name.equalsIgnoreCase(definition.children[idx].name))
        {
          AbstractMessageElement child = childElements.getAt(idx);

          if (child != null)
          {
            if (lPath.equals(""))
              collection.add(getElementAt(logicalIndex));
            else
            if ((!getElementAt(logicalIndex).isEmpty()) || (definition.children[idx].required))
              collection.addAll(getElementAt(logicalIndex).getElementCollection(lPath));
          }
          return collection;
        }
        logicalIndex += counts[idx];
      }
    }
    else
    {
      for (idx = 0; idx < definition.count; idx++)
      {
        if (name.equalsIgnoreCase(definition.children[idx].name))
        {
          AbstractMessageElement child = childElements.getAt(idx);

          if (child != null)
          {
            if (lPath.equals(""))
              collection.add(getElementAt(idx));
            else
            if (!getChildElement(idx).isEmpty() || definition.children[idx].required)
              collection.addAll(getChildElement(idx).getElementCollection(lPath));
          }
          return collection;
        }
      }
    }
    throw new BadParameterException(new StringBuffer()
        .append("Child ")
        .append(name)
        .append(" not found in message ")
        .append(definition.name)
        .toString());
  }

  /**
   * Not supported on this element.
   *
   * @param index index of child to remove.
   */
  public final void removeElementAt(int index)
  {
    throw new IllegalOperationException("removeElementAt() can only be called on repeating items");
  }

  /**
   * Not supported on this element.
   */
  public final void removeAllElements()
  {
    throw new IllegalOperationException("removeAllElements() can only be called on repeating items");
  }

  /**
   * Not supported on this element.
   *
   * @param value string value of the new child element.
   *
   * @return never returns.
   */
  public final MessageElement appendElement(String value)
  {
    throw new IllegalOperationException("appendElement() can only be called on repeating items");
  }

  /**
   * Not supported on this element.
   *
   * @return never returns.
   */
  public final MessageElement appendElement()
  {
    throw new IllegalOperationException("appendElement() can only be called on repeating items");
  }

  /**
   * Method to get the parent of this element. The root element throws an IllegalOperationException.
   *
   * @return The element this element is contained directly inside.
   */
  public final MessageElement getParent()
  {
    if ( parent != null )
      return parent;
    else
      throw new IllegalOperationException("Message has no parent component");
  }

  /**
   * Method to get the metadata for this element.
   *
   * @return Meta information about this message component.
   */
  public final MetaData getMetaData()
  {
    if (null == metaData)
      initMetaData();
    return metaData;
  }

  /**
   * Method to determine whether this element's path matches a list of indexes.
   *
   * @param indexes indexes to match.
   * @param parseIndex The current child index being matched against.
   *
   * @return boolean indicating whether the indexes match.
   */
  final boolean matchesIndexes(IntList indexes, int parseIndex)
  {
    int childIndex = indexes.item(parseIndex);
    AbstractMessageElement child = childElements.getAt(childIndex);
    if ((null == child) && (!definition.children[childIndex].required))
      return false;

    if (definition.children[childIndex].kind == 0)
    {
      if ((definition.children[childIndex].maxRepeat != 1) && ((null == child) && (definition.children[childIndex].required)))
        return true;
      return false;
    }

    AbstractMessageElement item = getChildElement(childIndex);

    return item.matchesIndexes(indexes, ++parseIndex);
  }

  /**
   * Method to place a parsed segment at a child position.
   *
   * @param segment The segment to place.
   * @param index The index of the child position.
   * @param errors Error map the segment is registered with.
   *
   * @return boolean indicating success.
   */
  final boolean visitChild(AbstractSegment segment, int index, ValidationErrorMap errors)
  {
    if (definition.children[index].maxRepeat == 1) // Not a repeating element, place it right away.
    {
      AbstractMessageElement item;

      if ((item = childElements.peekAt(index)) != null) // Position is already taken.
        return false;

      segment.applyRules(definition);
      segment.index = index;
      segment.parent = this;
      segment.setSegmentDef(definition.children[index]);

      childElements.setAt(index, segment);
      errors.addEntry(segment);
      return true;
    }
    else
    {
      AbstractMessageElement item = getChildElement(index);

      return item.visitChild(segment, index, errors);
    }
  }

  /**
   * Adds a segment that does not correspond to this message definition.
   *
   * @param segment The unknown segment.
   */
  public final void bindDefinition(SegmentElement segment)
  {
    segment.index = unknownSegments.size();
    segment.parent = this;

    if (segment instanceof AbstractSegment)
      ((AbstractSegment)segment).applyRules(definition);

    unknownSegments.add(segment);
  }

  /**
   * Returns the number of child segments that do not correspond to a defined segment.
   *
   * @return int indicating number of unknown segments.
   */
  public int getUnknownSegmentCount()
  {
    return unknownSegments.size();
  }

  /**
   * Method to retrieve a given unknown segment.
   *
   * @param index index to unknown segment.
   *
   * @return MessageElement for the segment.
   */
  public MessageElement getUnknownSegment(int index)
  {
    if (index < 0)
    {
      throw new BadParameterException(new StringBuffer()
          .append("Specified index ")
          .append(index)
          .append(" is less than zero").toString());
    }

    if (index >= unknownSegments.size())
    {
      throw new BadParameterException(new StringBuffer()
          .append("Specified index ")
          .append(index)
          .append(" is too high").toString());
    }

    return (MessageElement)unknownSegments.get(index);
  }

  /**
   * Method to determine whether the child at a given index repeats.
   *
   * @param index index to check.
   *
   * @return boolean indicating whether the child repeats.
   */
  final boolean hasIndex(int index)
  {
    return definition.children[index].maxRepeat != 1;
  }

  final boolean applyRuleTo(ParseInput dataSource, ValidationErrorMap errors, Options parseFlags)
  {
    return true;
  }

  /**
   * Method to parse the segment stream into the elements of this message.
   *
   * @param parseContext The parse context.
   * @param parsedSegments Segments read so far.
   * @param offset Current position within parsedSegments.
   * @param input Input containing the raw encoded message data.
   * @param callback (OPTIONAL) callback notified of parsed embedded messages.
   *
   * @return true if parsing succeeded.
   */
  final boolean parseSegments(ParseContext parseContext, ArrayList parsedSegments, int[] offset, ParseInput input, ParserCallback callback)
  {
    boolean hasErrors = true;

    this.errorListeners.clear();

    ArrayList candidates = new ArrayList(); // Used when pattern matching.
    FsmOwner owner;
    KeyedStore store;

    if (this.definition.orderedLookup)
      store = new SortedMultiMap();
    else
      store = new SegmentIndex();

    boolean skip1;

    IntList fsmStack = new IntList();

    fsmStack.add_back(-1);
    {
      IntList[] positions = new IntList[1];

      do
      {
        skip1 = false;
        positions[0] = fsmStack;
        int[] level = new int[1];
        AbstractMessageElement coverIn = null;
        level[0] = 0;

        BitSet stackPatterns = null;
        boolean branchFound = false;

        while ((!branchFound) && ((offset[0] < parsedSegments.size()) || (!input.isDone())))
        {
          store.clear();

          BitSet positionFilter = new BitSet(512);

          if (candidates.isEmpty()) // No pending candidates, take all transitions of the current state
          {
            EntryList position = this.definition.fsm.get(level[0]).context;

            for (int fsmSearch = 0; fsmSearch != position.size(); fsmSearch++)
            {
              if (!positionFilter.get(position.get(fsmSearch).state.position))
              {
                store.put(position.get(fsmSearch).name, position.get(fsmSearch).state);
                positionFilter.set(position.get(fsmSearch).state.position);
              }
            }
          }
          else
          {
            StateStack fsm = ((FsmOwner)candidates.get(candidates.size() - 1)).states;

            for (int fsmStart = 0; fsmStart < fsm.size(); fsmStart++)
            {
              EntryList position = this.definition.fsm.get(fsm.get(fsmStart).position).context;

              for (int fsmSearch = 0; fsmSearch < position.size(); fsmSearch++)
              {
                if (!positionFilter.get(position.get(fsmSearch).state.position))
                {
                  store.put(position.get(fsmSearch).name, position.get(fsmSearch).state);
                  positionFilter.set(position.get(fsmSearch).state.position);
                }
              }
            }
          }

          MatchResult match;

          if (offset[0] == parsedSegments.size()) // Read the next segment, hinting the expected ones
          {
            ArrayList entries = null;

            if (store.size() > 0)
            {
              entries = new ArrayList();

              for (Iterator nameIt = store.iterator(); nameIt.hasNext();)
              {
                StateFrame candidate = (StateFrame)nameIt.next();

                if (candidate.rule != null)
                {
                  if (0 == candidate.rule.kind)
                    entries.add(candidate.rule.composite);
                  else
                  if (2 == candidate.rule.kind)
                  {
                    MessageSetDef group = candidate.rule.referencedSet;

                    if ((0 != group.messageCount) && (0 != group.messages[0].count) &&
                        (0 == group.messages[0].children[0].kind))
                      entries.add(group.messages[0].children[0].composite);
                  }
                }
              }
            }
            IntList fsmHint = new IntList();
            if ( ! candidates.isEmpty() ) {
              StateStack fsm = ((FsmOwner)candidates.get(candidates.size() - 1)).states;

              for (int fsmStart = 0; fsmStart < fsm.size(); fsmStart++) {
                fsmHint.add_back(fsm.get(fsmStart).position);
              }
            }
            else
              fsmHint.add_back(level[0]);

            match = definition.owner.owner.findNextMatch(parseContext, input, entries, fsmHint, definition.recoveryFsm, false);
            parsedSegments.add(match);
            offset[0] = parsedSegments.size() - 1;
          }
          else
            match = (MatchResult)parsedSegments.get(offset[0]);

          if (match.element == null)
          {
            if ( (match.text != null && match.text.length() != 0) || match.typeId != -1 )
            {
              // Something was read but could not be mapped. Ignore it and carry on.
              if ((match.text != null) && (match.text.length() != 0))
              {
                int errorCode = getSeparators().getErrorCode(ErrorCodes.UnknownSegmentError);

                if ((0 == errorCode) || ((2 == errorCode) && (hasErrors)))
                {
                  errorListeners.addError(this,
                      new ValidationError(
                          (coverIn != null) ? coverIn.getPath() : new StringBuffer().append("Segment [").append(match.segmentNumber).append("]").append(match.text).toString(),
                          "Unknown segment, ignored",
                          ErrorCodes.UnknownSegmentError,
                          match.segmentNumber, "",
                          errorCode));
                }
              }

              offset[0]++;
            }
            else
              return false;
          }
          else
          {
            if (match.flags.mismatch)
              branchFound = true;

            String segIdentifier = match.element.getName();
            boolean isGrouped = false;
            boolean fallthrough1 = false;
            boolean hasMatchList = false;

            if (match.element instanceof RepeatingElementGroup)
              fallthrough1 = true;
            else
            {
              StateFrame[] matchCandidates = store.lookup(segIdentifier);

              if (matchCandidates == null) // Try the recovery states.
              {
                Object[] matchRef = { matchCandidates };

                isGrouped = true;
                int result = resolveSegment(parseContext, store, match, candidates, parsedSegments, offset, input, level, positions, callback, coverIn, matchRef, segIdentifier, hasErrors);

                matchCandidates = (StateFrame[])matchRef[0];
                if (0 == result)
                  return false;
                if (1 == result)
                  continue;
                if (3 == result)
                  break;
              }
              if (matchCandidates != null)
              {
                owner = new FsmOwner(null);
                owner.parent = (MatchResult)parsedSegments.get(offset[0]);
                int[] matchCount = { 0 };
                BitSet matchedPositions = new BitSet(512);

                hasMatchList = matchCandidates(owner, matchedPositions, matchCount, matchCandidates);
                if ((matchCount[0] == 0) && (!isGrouped))
                {
                  Object[] matchRef = { matchCandidates };
                  int result = resolveSegment(parseContext, store, match, candidates, parsedSegments, offset, input, level, positions, callback, coverIn , matchRef, segIdentifier, hasErrors);

                  matchCandidates = (StateFrame[])matchRef[0];
                  if (0 == result)
                    return false;
                  if (1 == result)
                    continue;
                  if (3 == result)
                    break;

                  // Attempt to make a match with the new candidates.
                  hasMatchList = matchCandidates(owner, matchedPositions, matchCount, matchCandidates);
                }
                if ((matchCount[0] == 1) || ((candidates.size() > 1) && (stackPatterns.equals(matchedPositions))))
                {
                  if (!rematchSegments(candidates, level[0], owner.states.get(0), offset, parsedSegments))
                    return false;
                  if (!reportUnknownSegments(parseContext, candidates, parsedSegments, offset, input, level, positions, callback, coverIn, hasErrors))
                    return false;
                }
                if (matchCount[0] > 1)
                {
                  if (candidates.size() == 0)
                    stackPatterns = matchedPositions;
                  offset[0]++;
                  candidates.add(owner);
                }
                else
                if (matchCount[0] == 0)
                  fallthrough1 = true;
                else
                {
                  coverIn = placeSegment(parseContext, parsedSegments, offset, input, positions[0], owner, callback, hasErrors);
                  if (coverIn == null)
                    return false;

                  positions[0] = owner.states.get(0).positions;
                  level[0] = owner.states.get(0).position;
                }
              }
            }
            if (fallthrough1) // The segment could not be placed.
            {
              String errorMsg;
              int errCode;

              if (hasMatchList)
              {
                errorMsg = "Message Item Match-List failed to match correctly";
                errCode = ErrorCodes.MatchListError;
              }
              else
              {
                errorMsg = "Unexpected segment, ignored";
                errCode = ErrorCodes.UnexpectedSegmentError;
              }

              int errLevel = getSeparators().getErrorCode(errCode);

              if ((0 == errLevel) || ((2 == errLevel) && hasErrors))
              {
                StringBuffer pathBuf = new StringBuffer();

                pathBuf.append("Segment \"");
                pathBuf.append(match.element.getName());
                pathBuf.append("\" [");
                pathBuf.append(match.segmentNumber);
                pathBuf.append("]: ");
                pathBuf.append(errorMsg);

                errorListeners.addError(this,
                  new ValidationError((coverIn != null) ? coverIn.getPath() : "", pathBuf.toString(), errCode,
                    match.segmentNumber, "", errLevel));
              }
              if (coverIn != null)
              {
                // Go up the covering tree looking for an element to keep the unknown segment.
                AbstractMessageElement element = coverIn;

                for (; element != null; element = element.parent)
                {
                  if (this == element)
                  {
                    bindDefinition(match.element);
                    break;
                  }
                  if ((element instanceof SegmentGroup) && (!((SegmentGroup)element).getDefinition().transparent))
                  {
                    ((SegmentGroup)element).bindDefinition(match.element);
                    break;
                  }
                }
              }
              else
                bindDefinition(match.element);

              offset[0]++;
            }
          }
        }

        // force any remaining segment items to match last set of results
        if (candidates.size() != 0)
        {
          for (int candidateIdx = 0; candidateIdx < candidates.size(); candidateIdx++)
          {
            owner = (FsmOwner)candidates.get(candidateIdx);
            if (owner.parent.element != null)
            {
              StateFrame fallback = owner.states.get(0);
              StateFrame mostSpecificNode = null;

              for (int idx1 = 0; idx1 != owner.states.size(); idx1++)
              {
                if (owner.states.get(idx1).position < fallback.position)
                  fallback = owner.states.get(idx1);
                if ((mostSpecificNode == null)
                    || (owner.states.get(idx1).position < mostSpecificNode.position))
                {
                  if (matchesIndexes(owner.states.get(idx1).positions, 0))
                    mostSpecificNode = owner.states.get(idx1);
                }
              }
              owner.states.clear();
              if (mostSpecificNode != null)
                owner.states.add(mostSpecificNode);
              else
                owner.states.add(fallback);
              offset[0]--;
            }
            else
              offset[0]--;
          }

          if ( ! reportUnknownSegments( parseContext, candidates, parsedSegments, offset, input, level, positions, callback, coverIn, hasErrors ) )
            return false;

          if ( ! branchFound && ( offset[0] < parsedSegments.size() ) && ( ! ((MatchResult)parsedSegments.get( offset[0] ) ).header ) &&
            ( ( (AbstractSegment)(((MatchResult)parsedSegments.get( offset[0] ) ).element) ).getContext2().getLayout() == definition.owner ) )
          {
            skip1 = true; // Repeat the loop, the next segment may belong to this level.
          }
        }
      } while (skip1);

      for ( int idx1 = 0; idx1 < definition.patternCount; idx1++ )
      {
        try
        {
          if (definition.patterns[idx1].getClassName().length() != 0)
          {
            if (definition.patterns[idx1].getRegex() != null)
            {
              MessageElement element = this.getElementAt( definition.patterns[idx1].getClassName() );

              if ( ! definition.patterns[idx1].getRegex().matchesString(element.getValue()) )
                return false;
            }
            else
            {
              if (this.getElementCollection(definition.patterns[idx1].getClassName()).getElementCount() == 0)
                return false;
            }
          }
        }
        catch( BadParameterException e )
        {
          return false;
        }
      }

      int ppIdx = 0;

      while (ppIdx != offset[0])
      {
        MatchResult entry = (MatchResult)parsedSegments.get(ppIdx);

        if (entry.element != null)
        {
          if (entry.element.parent == null) // Not placed anywhere, drop it.
          {
            if (entry.ownsData == true)
              entry.data = null;
            entry.element = null;
          }
        }

        parsedSegments.remove(ppIdx);
        offset[0]--;
      }

      for (Iterator iterator = parseContext.cursor.iterator(); iterator.hasNext();)
      {
        ValidationErrorEntry entry = (ValidationErrorEntry)iterator.next();

        this.errorListeners.addEntry(entry);
      }

      parseContext.cursor.clear();
      return true;
    }
  }

  /**
   * Places the matched segment at its location within this element.
   *
   * @param parseContext The parse context.
   * @param parsedSegments Segments read so far.
   * @param offset Current position within parsedSegments.
   * @param input Source data to parse.
   * @param parentPositions Path of the previously placed segment.
   * @param owner The matched segment and its state.
   * @param callback (OPTIONAL) callback notified of parsed embedded messages.
   * @param irre True to also report errors of level 2.
   *
   * @return The element covering the new segment, or null on failure.
   */
  private final AbstractMessageElement placeSegment(ParseContext parseContext, ArrayList parsedSegments, int[] offset, ParseInput input, IntList parentPositions, FsmOwner owner, ParserCallback callback, boolean irre)
  {
    AbstractMessageElement target = this;
    IntList times = owner.states.get(0).positions;

    int targetIndex = times.size() - 1;

    int searchPtr = 0;
    int searchEnd = parentPositions.size() - 1;

    for (int idx1 = 0; idx1 != targetIndex; idx1++)
    {
      target = target.getChildElement(times.item(idx1));

      if (target.getNodeType() == 2)
      {
        // Reuse the last repeat unless the path requires a new one.
        if ((target.getElementCount() != 0) && ((searchPtr == searchEnd) || (!comparePaths(target, times, idx1, targetIndex, parentPositions, searchPtr, searchEnd))))
          target = target.getChildElement(target.getElementCount() - 1);
        else
          target = (AbstractMessageElement)target.appendElement();
      }
      if (searchPtr != searchEnd)
      {
        if (times.item(idx1) == parentPositions.item(searchPtr))
          searchPtr++;
        else
          searchPtr = searchEnd;
      }
    }

    if ((owner.parent.header) && (definition.owner.typeId != owner.parent.typeId)) // Header of an embedded message.
    {
      target = target.getChildElement(times.back());

      if (!(target instanceof GroupElement))
        return null;

      ((MatchResult)parsedSegments.get(offset[0])).header = false;
      AbstractMessageElement embedded = ((GroupElement)target).parseElement(parseContext, parsedSegments, offset, input, callback);

      if (embedded == null) // Parsing failed, skip the rest of the embedded message.
      {
        String errorStr = "Failed to parse embedded message";

        if (((MatchResult)parsedSegments.get(offset[0])) != null)
        {
          if (((AbstractSegment)((MatchResult)parsedSegments.get(offset[0])).element).getSegmentDef2() != null)
          {
            errorStr = new StringBuffer()
                .append("Failed to parse embedded ")
                .append(((AbstractSegment)((MatchResult)parsedSegments.get(offset[0])).element).getSegmentDef2().name)
                .append(" message").toString();
          }
        }

        int errorCode = getSeparators().getErrorCode(ErrorCodes.EmbeddedMessageParseError);

        if ((0 == errorCode) || ((2 == errorCode) && irre))
        {
          errorListeners.addError(this,
            new ValidationError("", errorStr,
                ErrorCodes.EmbeddedMessageParseError, errorCode));
        }
        int start = offset[0];

        while ((offset[0] != parsedSegments.size()) || (!input.isDone()))
        {
          if (offset[0] == parsedSegments.size())
          {
            parsedSegments.add(
              definition.owner.owner.findNextMatch(parseContext, input, null, null, null, false));
            offset[0] = parsedSegments.size();
            offset[0]--;
          }
          if (((MatchResult)parsedSegments.get(offset[0])).element != null)
          {
            if (((MatchResult)parsedSegments.get(offset[0])).header)
              break;
            if (((MatchResult)parsedSegments.get(offset[0])).element.getSegmentDef() != ((GroupElement)target).typeDefinition)
              break;
          }
          else
          if ((((MatchResult)parsedSegments.get(offset[0])).text == null) || (((MatchResult)parsedSegments.get(offset[0])).text.length() == 0))
          {
            if (!(((MatchResult)parsedSegments.get(offset[0])).typeId != -1))
              return null;
          }
          offset[0]++;
        }

        int end = offset[0];

        return target;
      }
      if (embedded instanceof ErrorRecovery) // The embedded message is not known.
      {
        int errorCode = getSeparators().getErrorCode(ErrorCodes.UnknownEmbeddedMessageError);

        if ((0 == errorCode) || ((2 == errorCode) && irre))
        {
          String errorStr = "Unknown embedded message found";
          String payloadId = embedded.getName();

          if (0 != payloadId.length())
            errorStr = new StringBuffer().append(errorStr).append(": ").append(payloadId).toString();

          errorListeners.addError(this,
              new ValidationError(target.getPath(), errorStr,
                ErrorCodes.UnknownEmbeddedMessageError, offset[0], "", errorCode));
        }
      }
      else
      {
        if ((callback != null) && (0 != callback.parserCallback(embedded)))
          ((GroupElement)target).removeElementAt(embedded.getElementIndex());
      }
    }
    else
    {
      boolean located = target.visitChild((AbstractSegment)owner.parent.element, times.back(), errorListeners);

      if (!located)
      {
        int errLevel = getSeparators().getErrorCode(ErrorCodes.UnexpectedSegmentError);

        if ((0 == errLevel) || ((2 == errLevel) && irre))
        {
          errorListeners.addError(this,
              new ValidationError(target.getPath(),
                  new StringBuffer().append("Segment ").append(owner.parent.element.getName()).append(": Unexpected segment").toString(),
                  ErrorCodes.UnexpectedSegmentError, offset[0], "", errLevel));
        }

        // Keep the segment as an unknown segment.
        AbstractMessageElement element = target;

        for (; element != null; element = element.parent)
        {
          if (this == element)
          {
            bindDefinition(owner.parent.element);
            break;
          }
          if ((element instanceof SegmentGroup) && (!((SegmentGroup)element).getDefinition().transparent))
          {
            ((SegmentGroup)element).bindDefinition(owner.parent.element);
           break;
          }
        }
      }

      offset[0]++;

      // Check the patterns that refer to the placed segment.
      if ((definition.patternCount > 0) && (!definition.deferPatternChecks))
      {
        String check = owner.parent.element.getPath();

        if (parent != null)
          check = check.substring(getPath().length() + 1);
        for (int idx1 = 0; idx1 < definition.patternCount; idx1++)
        {
          if (definition.patterns[idx1].getRegex() == null)
            continue;
          if (definition.patterns[idx1].getClassName().length() <= check.length())
            continue;
          if (!definition.patterns[idx1].getClassName().substring(0, check.length()).equals(check))
            continue;

          try
          {
            MessageElement element = this.getElementAt( definition.patterns[idx1].getClassName() );

            if ( ! definition.patterns[idx1].getRegex().matchesString(element.getValue()) )
              return null;
          }
          catch( BadParameterException e )
          {
            return null;
          }
        }
        return target;
      }
    }
    return target;
  }

  /**
   * Decides whether a new repeat is needed for a path, by comparing it with the path of the previous segment
   * below the last repeat of an element.
   *
   * @param element The repeating element.
   * @param path Path of the new segment.
   * @param pathPos Current position within path.
   * @param pathEnd End position within path.
   * @param parentPath Path of the previous segment.
   * @param parentPos Current position within parentPath.
   * @param parentEnd End position within parentPath.
   *
   * @return true if a new repeat has to be appended.
   */
  private final boolean comparePaths(MessageElement element, IntList path, int pathPos, int pathEnd, IntList parentPath, int parentPos, int parentEnd)
  {
    MessageElement elementAt = element.getElementAt(element.getElementCount() - 1);

    while ((pathPos != pathEnd) && (parentPos != parentEnd))
    {
      if ((2 == elementAt.getNodeType()) || (3 == elementAt.getNodeType()))
        return false;

      pathPos++;
      parentPos++;
      if ((elementAt.getMetaData().choiceGroup) && (path.item(pathPos) != parentPath.item(parentPos)))
        return true;

      int item = path.item(pathPos);

      if ((3 == elementAt.getMetaData().type) && (((SegmentGroup)elementAt).getDefinition().group.selfRepeating))
        return (1 == ((SegmentGroup)elementAt).getDefinition().maxRepeat) && ((AbstractMessageElement)elementAt).getFlagAt(item);

      if (path.item(pathPos) < parentPath.item(parentPos))
        return true;
      if (path.item(pathPos) > parentPath.item(parentPos))
        return false;

      elementAt = ((AbstractMessageElement)elementAt).getChildElement(path.item(pathPos));
    }
    return (2 != elementAt.getNodeType()) && (3 != elementAt.getNodeType());
  }

  /**
   * Narrows the pending candidates so that they lead to the given state.
   *
   * @param candidates Pending FsmOwner candidates.
   * @param parseLevel The current state.
   * @param targetPosition The state to reach.
   * @param offset Current position within parsedSegments.
   * @param parsedSegments Segments read so far.
   *
   * @return boolean indicating success.
   */
  private final boolean rematchSegments(ArrayList candidates, int parseLevel, StateFrame targetPosition, int[] offset, ArrayList parsedSegments)
  {
    StateFrame refPosition = targetPosition;

    int jumpBack;

    if (1 == candidates.size())
    {
      FsmOwner candidate = (FsmOwner)candidates.get(0);

      for (int idx = 0; idx < candidate.states.size(); idx++)
      {
        if (((FsmOwner)candidates.get(0)).states.get(idx) == refPosition)
        {
          candidate.states.clear();
          candidate.states.add(refPosition);

          // step back to the previous segment
          offset[0]--;
          while (offset[0] >= 0)
          {
            MatchResult match = (MatchResult)parsedSegments.get(offset[0]);

            if (match.element != null && match.element instanceof AbstractSegment)
              break;
            offset[0]--;
          }

          return true;
        }
      }
    }
    StateFrame ref = definition.fsm.get(parseLevel);
    boolean seenMatchList = (ref.rule != null) && (ref.rule.parent != null) && (1 == ref.rule.parent.kind) && (ref.rule.parent.group.selfRepeating);

    for (jumpBack = candidates.size() - 1; jumpBack >= 0; jumpBack--)
    {
      StateFrame nextCandidate = null;
      FsmOwner backScan = (FsmOwner)candidates.get(jumpBack);
      boolean found = false;

      for (int idx3 = 0; idx3 < 2; idx3++)
      {
        if (nextCandidate != null)
          break;

        if (1 == idx3)
          refPosition = definition.recoveryFsm.get(refPosition.position);

        for (int position = 0; (position < backScan.states.size()) && (!found); position++)
        {
          StateFrame subRef = backScan.states.get(position);
          StateFrame fsmToTest = (idx3 == 0) ? definition.fsm.get(subRef.position) : definition.recoveryFsm.get(subRef.position);

          for (int idx2 = 0; idx2 != fsmToTest.context.size(); idx2++)
          {
            if (fsmToTest.context.get(idx2).state == refPosition)
            {
              if ((seenMatchList) && (fsmToTest.rule.parent == ref.rule.parent) && (fsmToTest.rule.maxRepeat != 1) && (!isPathValid(fsmToTest.positions)))
              {
                nextCandidate = subRef;
                found = true;
              }
              else
              {
                // prefer the earliest state at or after the current one
                if (nextCandidate == null)
                  nextCandidate = subRef;
                else
                if (((fsmToTest.position >= parseLevel) && (fsmToTest.position < nextCandidate.position)) ||
                    ((nextCandidate.position < parseLevel) && ((fsmToTest.position < nextCandidate.position) || (fsmToTest.position >= parseLevel))))
                {
                    nextCandidate = subRef;
                }
              }
              break;
            }
          }
        }
      }
      if (nextCandidate == null)
        return false;

      refPosition = definition.fsm.get(nextCandidate.position);
      backScan.states.clear();
      backScan.states.add(refPosition);

      // step back to the previous segment
      offset[0]--;
      while (offset[0] >= 0)
      {
        MatchResult match = (MatchResult)parsedSegments.get(offset[0]);

        if (match.element != null && match.element instanceof AbstractSegment)
          break;
        offset[0]--;
      }
    }

    return true; // Success
  }

  /**
   * Places the pending candidates and reports the unknown segments among them.
   *
   * @param parseContext The parse context.
   * @param candidates Pending FsmOwner candidates.
   * @param parsedSegments Segments read so far.
   * @param offset Current position within parsedSegments.
   * @param input The data being parsed.
   * @param level Current state, updated on placement.
   * @param positions Path of the last placed segment, updated on placement.
   * @param callback (OPTIONAL) callback notified of parsed embedded messages.
   * @param element The element covering the last placed segment.
   * @param overrideErrorCode True to also report errors of level 2.
   *
   * @return boolean indicating whether the parsing was successful or not.
   */
  private final boolean reportUnknownSegments(ParseContext parseContext, ArrayList candidates, ArrayList parsedSegments, int[] offset, ParseInput input, int[] level, IntList[] positions, ParserCallback callback, MessageElement element, boolean overrideErrorCode)
  {
    FsmOwner owner;
    int flushCount = 0;

    while (flushCount < candidates.size())
    {
      MatchResult match = (MatchResult)parsedSegments.get(offset[0]);

      if ((null != match.element) && !(match.element instanceof AbstractSegment))
        offset[0]++;
      else
      {
        owner = new FsmOwner(null);
        owner.parent = match;
        owner.states = ((FsmOwner)candidates.get(flushCount)).states;

        if (match.element != null)
        {
          element = placeSegment(parseContext, parsedSegments, offset, input, positions[0], owner, callback, overrideErrorCode);
          while (offset[0] < parsedSegments.size())
          {
            Object obj = parsedSegments.get(offset[0]);
            if (null == obj)
              break;
            if (!(obj instanceof RepeatingElementGroup))
              break;
            offset[0]++;
          }

          if (element == null)
            return false;

          positions[0] = owner.states.get(0).positions;
          level[0] = owner.states.get(0).position;
        }
        else
        {
          int errLevel = getSeparators().getErrorCode(ErrorCodes.UnknownSegmentError);

          if ((0 == errLevel) || ((2 == errLevel) && (overrideErrorCode)))
          {
            errorListeners.addError(this,
              new ValidationError((element != null) ? element.getPath() : "",
                  new StringBuffer().append("Segment [").append(((MatchResult)parsedSegments.get(offset[0])).segmentNumber).append("] ").append(((MatchResult)parsedSegments.get(offset[0])).text).append(": Unknown segment, ignored").toString(),
                  ErrorCodes.UnknownSegmentError,
                  ((MatchResult)parsedSegments.get(offset[0])).segmentNumber, "", errLevel));
          }

          offset[0]++;
        }
      }

      flushCount++;
    }
    candidates.clear();

    return true;
  }

  final int findChildIndex(String path, int format, boolean isClean)
  {
    String pName = "";
    String pRest = "";
    String pSource = path;
    int termPos = StringUtils.findFirstOf(pSource, "./[");

    if (termPos == -1)
      pName = pSource;
    else
    {
      pName = pSource.substring(0, termPos);

      if (pSource.charAt(termPos) != '[')
        termPos++;
      pRest = pSource.substring(termPos);
    }

    if (pName.length() != 0)
    {
      for (int idx = 0; idx < definition.count; ++idx)
      {
        if (pName.equalsIgnoreCase(definition.children[idx].name))
        {
          AbstractMessageElement child = childElements.getAt(idx);
          if ((child == null) && ((isClean) || (!definition.children[idx].required)))
            return 0;

          return getChildElement(idx).findChildIndex(pRest, format, isClean);
        }
      }
    }
    else
    {
      switch (format)
      {
      case 1:
        return 1;
      case 2:
        return countSegments(isClean);
      case 3:
        return countFields(isClean);
      case 4:
        return countRepeats(isClean);
      }
    }
    throw new BadParameterException("Bad path in count item");
  }

  /**
   * Counts the segments under this level.
   *
   * @param isClean If true only existing children are counted.
   *
   * @return int number of segments.
   */
  final int countSegments(boolean isClean)
  {
    int count = 0;

    for (int idx = 0; idx < definition.count; ++idx)
    {
      if (isClean)
      {
        AbstractMessageElement item = childElements.getAt(idx);
        if ((0 == definition.children[idx].kind) && (1 == definition.children[idx].maxRepeat))
        {
          if ((item != null) && (0 <= item.getSegmentNumber()))
          count++;
        }
        else if (item != null)
        {
          count += item.countSegments(isClean);
        }
      }
      else
      {
        AbstractMessageElement child = childElements.getAt(idx);
        if (((child == null) || child.isEmpty()) && !definition.children[idx].required)
          continue;

        if ((definition.children[idx].kind == 0) && (definition.children[idx].maxRepeat == 1))
          count++;
        else
          count += getChildElement(idx).countSegments(isClean);
      }
    }

    return count;
  }

  /**
   * Counts the fields under this level.
   *
   * @param isClean If true only existing children are counted.
   *
   * @return int number of fields.
   */
  final int countFields(boolean isClean)
  {
    int count = 0;
    AbstractMessageElement child;

    for (int idx = 0; idx < definition.count; idx++)
    {
      child = childElements.getAt(idx);
      if ((definition.children[idx].kind == 0) ||
          ((child == null) && ((isClean) || (!definition.children[idx].required))))
      {
        continue;
      }
      else
        count += getChildElement(idx).countFields(isClean);
    }
    return count;
  }

  /**
   * Counts the repeats under this level, including this one.
   *
   * @param isClean If true only existing children are counted.
   *
   * @return int number of repeats.
   */
  final int countRepeats(boolean isClean)
  {
    int idx = 1;
    int count = 0;
    AbstractMessageElement child;

    for (; count < definition.count; ++count)
    {
      child = childElements.getAt(count);
      if ((definition.children[count].kind == 0) ||
          ((child == null) && ((isClean) || (!definition.children[count].required))))
      {
        continue;
      }
      else
        idx += getChildElement(count).countRepeats(isClean);
    }
    return idx;
  }

  final boolean hasRepeats()
  {
    return parent != null;
  }

  final boolean isTracking()
  {
    return active;
  }

  final void setTracking(boolean trackFlag)
  {
    if ((parent != null) && (trackFlag))
      parent.setTracking(trackFlag);
    active = trackFlag;
  }

  final void clearSeparatorValues(BitWriter encoder)
  {
  }

  /**
   * Retries an unmatched segment against the recovery states.
   *
   * @return 0 to fail parsing, 1 to continue with the next segment, 2 to match the candidates found and
   *         3 to stop parsing at this level.
   */
  private final int resolveSegment(ParseContext parseContext, KeyedStore store, MatchResult match, ArrayList candidates, ArrayList parsedSegments, int[] offset, ParseInput input, int[] level, IntList[] positions, ParserCallback callback, AbstractMessageElement coverIn, Object[] matchRef, String segIdentifier, boolean overrideErrorCode)
  {
    if (match.header)
      return 3;
    if (match.element.getSegmentDef() != definition.owner)
      return 3;

    store.clear();
    if (candidates.isEmpty())
    {
      StateFrame refPosition = definition.recoveryFsm.get(level[0]);

      EntryList position = refPosition.context;

      for (int idx1 = 0; idx1 != position.size(); idx1++)
      {
        if (position.get(idx1).name.equals(segIdentifier))
          store.put(position.get(idx1).name, position.get(idx1).state);
      }

      matchRef[0] = store.lookup(segIdentifier);
    }
    else
    {
      int bestEntry = 0;
      int reduceLevel = -1;
      int reduceParent = 0;
      EntryList topLayer = null;
      StateStack fsmStart = ((FsmOwner)candidates.get(candidates.size() - 1)).states;

      for (int ancestorCounter = 0; ancestorCounter != fsmStart.size(); ancestorCounter++)
      {
        topLayer = definition.recoveryFsm.get(fsmStart.get(ancestorCounter).position).context;
        for (int idx1 = 0; idx1 != topLayer.size(); idx1++)
        {
          if (topLayer.get(idx1).name.equals(segIdentifier))
          {
            int stateMatch = topLayer.get(idx1).position;

            if ((reduceLevel == -1) || (stateMatch < reduceLevel)
                || ((stateMatch == reduceLevel) && (topLayer.get(idx1).state.position < topLayer.get(bestEntry).state.position)))
            {
              bestEntry = idx1;
              reduceLevel = stateMatch;
              reduceParent = ancestorCounter;
            }
          }
        }
      }

      StateFrame refPosition;

      // If nothing matches, use the earliest state.
      if (reduceLevel == -1)
      {
        refPosition = fsmStart.get(0);

        StateFrame fallback = null;

        for (int idx1 = 0; idx1 != fsmStart.size(); idx1++)
        {
          if (fsmStart.get(idx1).position < refPosition.position)
            refPosition = fsmStart.get(idx1);
          if ((fallback == null) || (fsmStart.get(idx1).position < fallback.position))
          {
            if (matchesIndexes(fsmStart.get(idx1).positions, 0))
              fallback = fsmStart.get(idx1);
          }
        }
        if (fallback != null)
          refPosition = fallback;
      }
      else
      {
        EntryList position = definition.recoveryFsm.get(fsmStart.get(reduceParent).position).context;

        store.put(position.get(bestEntry).name, position.get(bestEntry).state);
        matchRef[0] = store.lookup(segIdentifier);
        refPosition = position.get(bestEntry).state;
      }
      if (rematchSegments(candidates, level[0], refPosition, offset, parsedSegments) == false)
        return 0;

      if (!reportUnknownSegments(parseContext, candidates, parsedSegments, offset, input, level, positions, callback, coverIn, overrideErrorCode))
        return 0;
    }
    if (store.size() == 0)
    {
      int errorCode = getSeparators().getErrorCode(ErrorCodes.UnexpectedSegmentError);

      if ((0 == errorCode) || ((2 == errorCode) && (overrideErrorCode)))
      {
        errorListeners.addError(this,
          new ValidationError((coverIn != null) ? coverIn.getPath() : "",
            new StringBuffer()
              .append("Segment ")
              .append(match.element.getName())
              .append(": Unexpected segment")
              .toString(), ErrorCodes.UnexpectedSegmentError, match.segmentNumber,
              "", errorCode));
      }
      if (null != coverIn)
      {
        AbstractMessageElement element = coverIn;

        for (; element != null; element = element.parent)
        {
          if (this == element)
          {
            bindDefinition(match.element);
            break;
          }
          if ((element instanceof SegmentGroup) && (!((SegmentGroup)element).getDefinition().transparent))
          {
            ((SegmentGroup)element).bindDefinition(match.element);
            break;
          }
        }
      }
      else
        bindDefinition(match.element);

      offset[0]++;
      return 1;
    }
    return 2;
  }

  /**
   * Adds the frames whose instance criteria match the candidate's segment.
   *
   * @param candidate The candidate to add the matching frames to.
   * @param filter Positions already added.
   * @param matchCount Incremented for each added frame.
   * @param frames Frames to test.
   *
   * @return true if any frames were given.
   */
  private final boolean matchCandidates(FsmOwner candidate, BitSet filter, int[] matchCount, StateFrame[] frames)
  {
    boolean hasMatchList = false;

    for (int idx = 0; idx != frames.length; idx++)
    {
      hasMatchList = true;
      if (filter.get(frames[idx].position))
        continue;

      boolean matchesStandard = true;

      if (frames[idx].rule.instanceCount > 0)
      {
        MessageItemDef definition = frames[idx].rule;
        AbstractMessageElement comparison = candidate.parent.element;
        int criteriaCount = frames[idx].rule.instanceCount;

        for (int critIdx = 0; critIdx < criteriaCount; critIdx++)
        {
          try
          {
            if ((definition.instances[critIdx].getClassName()).length() > 0)
            {
              String value = comparison.getElementAt(definition.instances[critIdx].getClassName()).getValue();
              if (((definition.instances[critIdx].getRegex() != null) && (!definition.instances[critIdx].getRegex().matchesString(value))) ||
                ((null == definition.instances[critIdx].getRegex()) && (0 == value.length())))
              {
                matchesStandard = false;
                break;
              }
            }
          }
          catch (BadParameterException e)
          {
            matchesStandard = false;
            break;
          }
        }
      }

      if (matchesStandard)
      {
        filter.set(frames[idx].position);
        candidate.states.add(frames[idx]);
        (matchCount[0])++;
      }
    }

    return hasMatchList;
  }

  /**
   * Not supported on this element.
   *
   * @return never returns.
   */
  public final byte[] getBinaryValue()
  {
    throw new IllegalOperationException("getBinaryValue() can only be called on a primitive binary field");
  }

  /**
   * Not supported on this element.
   *
   * @return never returns.
   */
  public final int getSegmentNumber()
  {
    throw new IllegalOperationException("getSegmentNumber() can only be called on components within a segment");
  }

  /**
   * Not supported on this element.
   *
   * @return never returns.
   */
  public final int getSegmentNumberInMessage()
  {
    throw new IllegalOperationException("getSegmentNumberInMessage() can only be called on components within a segment");
  }

  /**
   * Clears the cached path of this element and its existing children.
   */
  final void initialize()
  {
    AbstractMessageElement node;
    pathCache = null;

    for (int idx = 0; idx < definition.count; idx++)
    {
      if ((node = childElements.peekAt(idx)) != null)
        node.initialize();
    }
  }

  /**
   * Method to determine whether a list of indices leads to existing elements.
   *
   * @param indexList List of indices to test.
   *
   * @return boolean indicating whether all elements on the path exist.
   */
  final boolean isPathValid(IntList indexList)
  {
    int pathIdx = 0;
    AbstractMessageElement node = this;

    while (pathIdx < indexList.size())
    {
      if (!node.getFlagAt(indexList.item(pathIdx)))
        return false;
      node = node.getChildElement(indexList.item(pathIdx));
      if (node.getNodeType() == 2)
      {
        if (node.getElementCount() == 0)
          return false;
        node = node.getChildElement(node.getElementCount() - 1); // Use the last repeat
      }
      ++pathIdx;
    }
    return true;
  }

  /**
   * Method to determine whether the child at an index exists.
   *
   * @param openIndex Index to check.
   *
   * @return boolean indicating whether the child exists.
   */
  final boolean getFlagAt(int openIndex)
  {
    return childElements.getAt(openIndex) != null;
  }

  public final boolean getUserData(String key, StringBuffer buffer)
  {
    int keyIndex = definition.owner.owner.indexOfName(key);
    Integer val;

    if (((keyIndex) != -1) &&
      (definition.metadata != null) &&
      (definition.metadata.containsKey(val = new Integer(keyIndex))))
    {
      buffer.append((String)definition.metadata.get(val));
      return true;
    }
    return false;
  }

  final MessageSetDef getSegmentDef()
  {
    return definition.owner;
  }


  /**
   *
   * @return array of the child elements.
   */
  public final AbstractMessageElement[] getItems()
  {
    return childElements.toArray();
  }

  /**
   * Method to determine whether this element has been changed.
   *
   * @return boolean changed flag.
   */
  final boolean isChanged()
  {
    if ( parent != null )
      return super.isChanged();
    else
      return presentFlag;
  }

  /**
   * Method to set the changed flag of this element.
   *
   * @param input New changed state.
   */
  final void setChanged(boolean input)
  {
    if ( parent != null )
      super.setChanged( input );
    else
      presentFlag = input;

    if ( input )
      setTracking( input );
  }

  protected final ObjectSpillFile getContext() { return context; }

  public final void visit(AbstractSegment segment, int index)
  {
    segment.reattach(definition.owner.owner, definition.children[index].composite, definition.children[index], definition, this, index);
  }

  final ObjectSpillFile getSpillFile() { return context; }
}
