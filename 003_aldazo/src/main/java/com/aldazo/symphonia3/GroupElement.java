/*
 * Holds a repeating group of messages in a message tree as an ordered list of child message
 * composites, each built from a definition in the referenced message set. Parsing goes through
 * encodeValue into parseElement, which resolves the set's import paths against segments already
 * matched or newly read, narrows the candidate message definitions by those values, and tries each
 * candidate until one parses; in collect mode an unmatched segment can be kept as a recovered
 * element. Encoding writes each child between separator tokens through the shared BitWriter.
 * Validation checks repeat counts, the children and a situational rule, and path methods reach
 * children through "[n]" or "[*]" selectors. elementCount is kept equal to the number of children
 * by every method here that adds or removes one.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

import java.util.ArrayList;

final class GroupElement extends AbstractMessageElement
{
  private SegmentDef schema;
  private MessageItemDef groupDefinition;
  /**
   * Number of children; the loops use it rather than asking the collection, so each add or remove
   * below also adjusts it.
   */
  private int elementCount;
  private ElementCollection elements;
  /**
   * Cached path string, built lazily by appendPath and cleared by initialize so it is rebuilt once
   * positions shift.
   */
  private String path;
  private MetaData metaData;
  /**
   * Message set whose definitions, imports, index and labels drive parsing and lookups.
   */
  public MessageSetDef typeDefinition;
  /**
   * Serves both as the separator source handed to children and as the output buffer for encoding
   * and validation.
   */
  protected BitWriter encoder;

  /**
   * Group nested in a tree; typeDefinition comes from groupDefinition.referencedSet, so
   * groupDefinition must be non-null here.
   */
  GroupElement(SegmentDef schema, MessageItemDef groupDefinition, BitWriter encoder, AbstractMessageElement parent, int index)
  {
    super(parent, index);
    this.groupDefinition = groupDefinition;
    this.typeDefinition = groupDefinition.referencedSet;
    this.encoder = encoder;
    this.elementCount = 0;
    this.elements = new ElementCollection();
    this.initMetaData();
  }

  /**
   * Top-level group with no parent and no group definition; the encoder is not assigned by this
   * constructor.
   */
  GroupElement(MessageSetDef typeDefinition)
  {
    super(null, 0);
    this.typeDefinition = typeDefinition;
    this.groupDefinition = null;
    this.elementCount = 0;
    this.elements = new ElementCollection();
    this.initMetaData();
  }

  final BitWriter getSeparators()
  {
    return this.encoder;
  }

  final void clearSeparatorValues(BitWriter encoder)
  {
    this.encoder = encoder;
  }

  private final void initMetaData()
  {
    this.metaData = new MetaData();
    this.metaData.type = 5;
    this.metaData.name = this.typeDefinition.name;
    this.metaData.numChildren = 0;
    this.metaData.minLength = 0;
    this.metaData.maxLength = 0;
    // Repeat limits and flags come from the group definition, defaulting to 0 or false when there
    // is none; the lengths are always zero.
    this.metaData.minRepeat = this.groupDefinition != null ? this.groupDefinition.minRepeat : 0;
    this.metaData.maxRepeat = this.groupDefinition != null ? this.groupDefinition.maxRepeat : 0;
    this.metaData.required = this.groupDefinition != null ? this.groupDefinition.required : false;
    this.metaData.hidden = this.groupDefinition != null ? this.groupDefinition.hidden : false;
    this.metaData.choiceGroup = false;
    this.metaData.dataType = -1;
    this.metaData.pMetaElement = this.typeDefinition.messageSetView;
  }

  /**
   * Only MessageComposite children receive the map; children of other kinds, such as recovered
   * elements, are dropped without a release call.
   */
  final void release(ValidationErrorMap map)
  {
    for (int i = 0; i < this.elementCount; i++)
      if ((this.elements.item(i) instanceof MessageComposite))
      {
        ((MessageComposite)this.elements.item(i)).release(map);
      }

    this.elements.clear();
  }

  public final void setValue(String value)
  {
    setEncodedValue(value);
  }

  public final void setValue(byte[] value)
  {
    throw new IllegalOperationException("setValue(byte[]) can only be called on primitive binary fields");
  }

  public final String getValue()
  {
    return getEncodedValue();
  }

  /**
   * Writes an opening separator (16), a separator (112) before every child after the first, and a
   * closing separator (64), all with mask 18. For children A and B the output is open, A, sep, B,
   * close. Each child renders into its own writer, which is reset before and after, so only that
   * child's text is appended. Always returns true.
   */
  final boolean checkRules(BitWriter tokenState, boolean ignoreEmpty, int[] separatorLength)
  {
    tokenState.pushSeparatorWithMask(16, 18);

    for (int i = 0; i < this.elementCount; i++)
    {
      if (i != 0)
        tokenState.pushSeparatorWithMask(112, 18);
      AbstractMessageElement el = (AbstractMessageElement)this.elements.item(i);
      BitWriter elSep = el.getSeparators();

      elSep.resetOutput();
      el.checkRules(elSep, ignoreEmpty, separatorLength);
      tokenState.appendText(elSep.getOutput());
      elSep.resetOutput();
    }
    tokenState.pushSeparatorWithMask(64, 18);

    return true;
  }

  final StringBuffer encodeToBuffer(boolean ignoreEmpty)
  {
    // Pending state is cleared only when the encoder is not relaxed; the output is always reset so
    // the buffer holds just this group's text.
    if (!this.encoder.isRelaxed())
      this.encoder.clearPending();
    this.encoder.resetOutput();

    checkRules(this.encoder, ignoreEmpty, null);

    return this.encoder.getOutputBuffer();
  }

  public final StringBuffer encodeBuffer()
  {
    return encodeToBuffer(false);
  }

  final String getLabel()
  {
    // Encodes with ignoreEmpty set to true.
    return encodeToBuffer(true).toString();
  }

  public final String setEncodedValue(String value)
  {
    // Marking the group changed and clearing its children comes first, so a null or empty value
    // leaves the group empty and is returned as is.
    setChanged(true);

    setEmpty();

    if ((value == null) || (value.length() == 0))
      return value;

    MessageComposite parentMessage = null;

    // Finds the nearest MessageComposite ancestor; its skipEmpty setting is used for the rule
    // pass, and without such an ancestor that pass is skipped.
    for (AbstractMessageElement parent = this.parent; null != parent; parent = parent.parent)
    {
      if ((parent instanceof MessageComposite))
      {
        parentMessage = (MessageComposite)parent;
        break;
      }

    }

    if (null != parentMessage)
      checkRules(this.encoder, parentMessage.getDefinition().skipEmpty, null);

    // Returns the text left unconsumed by the parse.
    return encodeValue(value, new ValidationErrorMap());
  }

  /**
   * Parses value into children. Without a MessageComposite ancestor nothing is parsed and the
   * whole value is returned.
   */
  final String encodeValue(String value, ValidationErrorMap map)
  {
    setEmpty();

    TextCursor el = new TextCursor(value);

    ArrayList alternateContexts = new ArrayList();

    MessageComposite parentMessage = null;
    for (AbstractMessageElement parent = this.parent; null != parent; parent = parent.parent)
    {
      if ((parent instanceof MessageComposite))
      {
        parentMessage = (MessageComposite)parent;
        break;
      }

    }

    if (null != parentMessage)
    {
      ParseContext context = this.typeDefinition.owner.createParseStateFrom(parentMessage);
      // Each call gets a fresh index adjustment starting at 0, while the list of pending matches
      // is shared across calls; the loop ends when parseElement yields null.
      while (parseElement(context, alternateContexts, new int[] { 0 }, el, null) != null)
      {
      }
    }

    // Matches that were read but never claimed rewind the cursor to the first one's start, so the
    // returned text begins at the first segment not consumed.
    if (alternateContexts.size() > 0)
    {
      el.setPosition(((MatchResult)alternateContexts.get(0)).startPosition);
    }

    return el.getCurrent();
  }

  public final String getName()
  {
    return this.groupDefinition.name;
  }

  final StringBuffer appendPath(StringBuffer path)
  {
    // The first call appends the parent path, a '/' if that path is non-empty, and the name, then
    // caches the whole buffer text; later calls append the cache. With parent path "MSG" and name
    // "G" this gives "MSG/G".
    if (null == this.path)
    {
      this.parent.appendPath(path);
      if (path.length() > 0)
        path.append('/');
      path.append(getName());
      this.path = path.toString();
    }
    else
    {
      path.append(this.path);
    }

    return path;
  }

  public final int getNodeType()
  {
    return 3;
  }

  public final boolean isNull()
  {
    // A group is never null, so setNull does nothing.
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
    // Each child is copied by attach with the clone as its parent, so the copies point to the
    // clone; the clone itself is not added to the parent's children.
    GroupElement clone = new GroupElement(this.schema, this.groupDefinition, this.encoder, this.parent, this.index);
    clone.elements = new ElementCollection(this.elementCount);
    clone.elementCount = this.elementCount;
    for (int i = 0; i < this.elementCount; i++)
    {
      clone.elements.add(((AbstractMessageElement)this.elements.item(i)).attach(clone));
    }
    return clone;
  }
  final AbstractMessageElement attach(AbstractMessageElement parent)
  {
    // Takes separators from the new parent rather than keeping this group's encoder, then
    // recursively re-parents copies of every child.
    GroupElement clone = new GroupElement(this.schema, this.groupDefinition, parent.getSeparators(), parent, this.index);
    clone.elements = new ElementCollection(this.elementCount);
    clone.elementCount = this.elementCount;
    for (int i = 0; i < this.elementCount; i++)
    {
      clone.elements.add(((AbstractMessageElement)this.elements.item(i)).attach(clone));
    }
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
    // Resets the encoder for this element; reflexive checks are requested only when the group has
    // not been changed.
    this.encoder.resetForElement(true, this);
    ValidationErrorCollection errors = new ValidationErrorCollection();

    validateInto(this.encoder, errors, checkRequired, !isChanged());

    this.encoder.clearPending();
    return errors;
  }

  final void validateInto(BitWriter tokenState, ValidationErrorCollection errors, boolean checkRequired, boolean checkReflexive)
  {
    // An error is added when its code is 0, or when it is 2 and checkRequired is set; other codes
    // suppress it. With 3 children and minRepeat 5 the message is "Not enough messages: 3 < 5".
    if (this.elementCount < this.groupDefinition.minRepeat)
    {
      int errorCode = tokenState.getErrorCode(ErrorCodes.NotEnoughMessagesError);

      if ((0 == errorCode) || ((2 == errorCode) && (checkRequired)))
      {
        errors.add(new ValidationError(getPath(), "Not enough messages: " + this.elementCount + " < " + this.groupDefinition.minRepeat, ErrorCodes.NotEnoughMessagesError, errorCode));
      }
    }
    // A maxRepeat of 0 means there is no upper limit.
    if ((this.elementCount > this.groupDefinition.maxRepeat) && (this.groupDefinition.maxRepeat != 0))
    {
      int errorCode = tokenState.getErrorCode(ErrorCodes.TooManyMessagesError);

      if ((0 == errorCode) || ((2 == errorCode) && (checkRequired)))
      {
        errors.add(new ValidationError(getPath(), "Too many messages: " + this.elementCount + " > " + this.groupDefinition.maxRepeat, ErrorCodes.TooManyMessagesError, errorCode));
      }
    }

    // Children are validated with a null token state.
    for (int i = 0; i < this.elementCount; i++)
    {
      ((AbstractMessageElement)this.elements.item(i)).validateInto(null, errors, checkRequired, checkReflexive);
    }

    // The situational rule is evaluated against this group after its children have been checked.
    if ((this.groupDefinition.situation != null) && (!this.groupDefinition.situation.evaluate(this)))
    {
      int errorCode = tokenState.getErrorCode(ErrorCodes.SituationalRuleError);

      if ((0 == errorCode) || ((2 == errorCode) && (checkRequired)))
      {
        errors.add(new ValidationError(getPath(), "Situational Rule Violated", ErrorCodes.SituationalRuleError, errorCode));
      }
    }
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
    // Accepts either a "(parent)" prefix or a "[n]" selector followed by an optional remainder.
    if ((null == path) || (path.length() == 0))
    {
      throw new BadParameterException("Specified path is null or empty");
    }

    String left,right;

    if ((this.parent != null) && (path.startsWith("(parent)")))
    {
      AbstractMessageElement target;
      // A flattened SegmentGroup parent is skipped so that "(parent)" reaches the grandparent.
      if (((this.parent instanceof SegmentGroup)) && (((SegmentGroup)this.parent).getDefinition().flattened))
      {
        target = this.parent.parent;
      }
      else
      {
        target = this.parent;
      }

      // Text beyond "(parent)" and one delimiter is resolved from the target; "(parent)" alone
      // returns the target.
      if (path.length() > "(parent)".length() + 1)
      {
        return target.getElementAt(path.substring("(parent)".length() + 1));
      }
      else
      {
        return target;
      }

    }

    if (path.charAt(0) != '[')
    {
      throw new BadParameterException("Index not found in path " + path + " as there it does not begin with a square bracket");
    }

    left = path.substring(1);

    int index = left.indexOf("]");
    if (index == -1)
    {
      throw new BadParameterException("Specified index " + left + " is missing closing square bracket");
    }

    right = left.substring(0, index);

    String remaining = "";
    // For "[2]/X": left is "2]/X", right is "2", the delimiter is at 2, remaining is "X", so child
    // 2 resolves "X". A non-numeric index makes Integer.valueOf throw NumberFormatException.
    int next = StringUtils.findFirstOf(left, "./");
    if (next != -1)
    {
      remaining = left.substring(next + 1);
    }

    int segmentIndex = Integer.valueOf(right).intValue();

    if (remaining.equals(""))
    {
      return getElementAt(segmentIndex);
    }

    return getElementAt(segmentIndex).getElementAt(remaining);
  }

  /**
   * Like getElementAt(String), but "*" selects every child and the results are gathered into one
   * collection.
   */
  public final ElementCollection getElementCollection(String path)
  {
    if ((null == path) || (path.length() == 0))
    {
      throw new BadParameterException("Specified path is null or empty");
    }

    if (path.charAt(0) != '[')
    {
      throw new BadParameterException("Index not found in path " + path + " as there it does not begin with a square bracket");
    }

    String indexString = "";
    String left = path.substring(1);
    String subIndexString = "";
    int end_msg = left.indexOf("]");
    if (end_msg == -1)
    {
      throw new BadParameterException("Specified index " + left + " is missing closing square bracket");
    }

    indexString = left.substring(0, end_msg);

    // The delimiter search starts after ']'. For "[*].F" with three children, the F collections of
    // all three are merged.
    int next_msg = StringUtils.findFirstOf(left, "./", end_msg + 1);
    if (next_msg != -1)
    {
      subIndexString = left.substring(next_msg + 1);
    }

    ElementCollection elements = new ElementCollection();

    if (indexString.equals("*"))
    {
      for (int i = 0; i < this.elementCount; i++)
      {
        if (subIndexString.equals(""))
          elements.add(getElementAt(i));
        else
        {
          elements.addAll(getElementAt(i).getElementCollection(subIndexString));
        }
      }

      return elements;
    }

    int segmentIndex = Integer.valueOf(indexString).intValue();

    if (subIndexString.equals(""))
    {
      elements.add(getElementAt(segmentIndex));
      return elements;
    }

    return getElementAt(segmentIndex).getElementCollection(subIndexString);
  }

  public final void removeElementAt(int index)
  {
    this.elements.removeAt(index);
    this.elementCount -= 1;
    this.setChanged(true);

    // Children from the removed position onward are re-initialized so their cached paths are
    // rebuilt.
    for (int i = index; i < this.elementCount; i++)
    {
      ((AbstractMessageElement)this.elements.item(i)).initialize();
    }
  }

  public final void removeAllElements()
  {
    this.elements.clear();
    this.elementCount = 0;
    this.setChanged(true);
  }

  public final MessageElement appendElement(String type)
  {
    MessageComposite composite = null;

    // Names are compared exactly; the loop does not stop, so when several definitions share a name
    // the last one wins.
    for (int i = 0; i < this.groupDefinition.referencedSet.messageCount; i++)
    {
      if (this.groupDefinition.referencedSet.messages[i].name.equals(type))
      {
        // The new message shares this group's encoder only when the set is exclusive; its index is
        // the current count, which places it last.
        composite = new MessageComposite(this.groupDefinition.referencedSet.messages[i], this.typeDefinition.exclusive ? this.encoder : null, this, this.elementCount);
      }
    }

    if (composite == null)
    {
      throw new BadParameterException("Message type " + type + " was not found in this messageset");
    }

    this.elements.add(composite);
    this.elementCount += 1;
    this.setChanged(true);
    return composite;
  }

  public final MessageElement appendElement()
  {
    throw new IllegalOperationException("appendElement() must specify a message type");
  }

  final boolean rejectIndexed(AbstractSegment comp, int index)
  {
    throw new IllegalOperationException("Internal error");
  }

  final boolean matchesIndexes(IntList children, int depth)
  {
    throw new IllegalOperationException("Internal error");
  }

  public final MessageElement getParent()
  {
    return this.parent;
  }

  public final MetaData getMetaData()
  {
    if (null == this.metaData)
      initMetaData();
    return this.metaData;
  }

  final boolean hasIndex(int index)
  {
    return true;
  }

  final boolean applyRuleTo(ParseInput element, ValidationErrorMap errors, Options options)
  {
    return false;
  }

  /**
   * Parses one message from the input, in four steps: resolve the import values, make sure
   * indexAdjust[0] points at a matched element, choose and try candidate definitions, and
   * otherwise fall back to recovery in collect mode. On success it returns the new element,
   * appended to the children only when this group has a parent; otherwise it returns null.
   */
  final AbstractMessageElement parseElement(ParseContext context, ArrayList alternateContexts, int[] indexAdjust, ParseInput el, ParserCallback callback)
  {
    boolean resolved = false;
    ArrayList values = new ArrayList();

    for (int i = 0; i < this.typeDefinition.importCount; i++)
    {
      String path = this.typeDefinition.imports[i].getName();
      // Character 47 is '/'; the import name splits at the first one into a segment name and a
      // path relative to that segment.
      int pathDelimPos = path.indexOf(47);
      String segmentName = null;
      String relativePath = null;
      if (pathDelimPos != -1)
      {
        segmentName = path.substring(0, pathDelimPos);
        relativePath = path.substring(pathDelimPos + 1);
      }
      else
      {
        segmentName = path;
        relativePath = "";
      }
      int matchIndex = -1;

      // A segment already read for an earlier import or call is reused before any more input is
      // read.
      for (int j = 0; j < alternateContexts.size(); j++)
      {
        MatchResult result = (MatchResult)alternateContexts.get(j);
        if ((result.element != null) && (segmentName.equals(result.element.getName())))
        {
          matchIndex = j;
          break;
        }
      }

      if (matchIndex == -1)
      {
        MatchResult match;
        // Every match read is appended, even one for another segment, and the loop continues until
        // one is named segmentName.
        do
        {
          if (el.isDone())
          {
            return null;
          }

          match = this.typeDefinition.owner.findNextMatch(context, el, null, null, null, false);
          // A match with an element but no raw text and an endIndex of -1 ends the parse.
          if ((match.element != null) && ((match.rawText == null) || (match.rawText.length() == 0)) && (match.endIndex == -1))
          {
            return null;
          }

          alternateContexts.add(match);
        }
        while ((match.element == null) || (!segmentName.equals(match.element.getName())));
        // The matching entry is the one appended last.
        matchIndex = alternateContexts.size();
        matchIndex--;
      }

      MatchResult result = (MatchResult)alternateContexts.get(matchIndex);

      MessageElement segment;
      // With no relative path, the import's index list is walked from the segment down; an
      // IllegalOperationException on the way is rethrown as BadParameterException.
      if (relativePath.length() == 0)
      {
        try
        {
          segment = result.element;
          IntList indexes = this.typeDefinition.imports[i].getIndices();
          for (int k = 0; k < indexes.size(); k++)
          {
            segment = segment.getElementAt(indexes.item(k));
          }
        }
        catch (IllegalOperationException e)
        {
          throw new BadParameterException(e.getMessage());
        }
      }
      else
      {
        segment = result.element.getElementAt(relativePath);
      }
      String value = segment.getValue();

      // The value is expanded using the separators of the writer that read that segment.
      values.add(result.writer.expandSeparators(value));
      resolved = true;
    }

    // If indexAdjust points past the pending matches, input is read until a match carrying an
    // element arrives, and indexAdjust is set to that last entry.
    if (indexAdjust[0] >= alternateContexts.size())
    {
      indexAdjust[0] = 0;

      if (indexAdjust[0] >= alternateContexts.size())
      {
        MatchResult match;
        do
        {
          if (el.isDone())
          {
            return null;
          }
          match = this.typeDefinition.owner.findNextMatch(context, el, null, null, null, false);

          if ((match.element == null) && (match.rawText.length() == 0) && (match.endIndex == -1))
          {
            return null;
          }

          alternateContexts.add(match);
        }

        while (match.element == null);
        if (alternateContexts.size() > 0)
          indexAdjust[0] = (alternateContexts.size() - 1);
        else
          indexAdjust[0] = 0;
      }
    }

    // With more than one import, all values are concatenated in import order: "A" and "B" give
    // "AB".
    StringBuffer reversedNames = new StringBuffer();
    if ((resolved) && (this.typeDefinition.importCount > 1))
    {
      for (int j = 0; j < values.size(); j++)
        reversedNames.append((String)values.get(j));
    }

    SegmentDef[] possibleSegments = null;
    // Candidates exist only when the current match is an AbstractSegment; otherwise control goes
    // straight to recovery.
    if (((MatchResult)alternateContexts.get(indexAdjust[0])).element instanceof AbstractSegment)
    {
      if (resolved)
      {
        // The lookup uses the first value and falls back to the concatenation; when nothing was
        // resolved, every message in the set is a candidate.
        possibleSegments = this.typeDefinition.messageIndex.lookup((String)values.get(0));

        if (possibleSegments == null)
          possibleSegments = this.typeDefinition.messageIndex.lookup(reversedNames.toString());
      }
      else
      {
        possibleSegments = this.typeDefinition.messages;
      }

    }

    if (possibleSegments != null)
    {
      // first pass tries definitions with patterns, second pass those without
      for (int defsWithPatterns = 0; defsWithPatterns < 2; defsWithPatterns++)
      {
        for (int j = 0; j != possibleSegments.length; j++)
        {
          if (defsWithPatterns == 0)
          {
            if (possibleSegments[j].patternCount == 0)
            {
              continue;
            }
          }
          else
          {
            if (possibleSegments[j].patternCount != 0)
            {
              continue;
            }
          }

          if (resolved)
          {
            // A single-name definition is compared without regard to case against the first value
            // (one import) or the concatenation (several imports).
            if (possibleSegments[j].names.size() == 1)
            {
              if (this.typeDefinition.importCount == 1)
              {
                if (!((String)values.get(0)).equalsIgnoreCase((String)possibleSegments[j].names.get(0)))
                {
                  continue;
                }

              }
              else if (!reversedNames.toString().equalsIgnoreCase((String)possibleSegments[j].names.get(0)))
              {
                continue;
              }

            }
            else
            {
              // Several names are compared in order and exactly. Names ["X","Y"] against values
              // ["X","Y","Z"] are accepted once the names run out on a non-empty extra value;
              // ["X","Q"] is rejected.
              int k = 0;
              boolean matches = true;

              for (int l = 0; l < values.size(); l++)
              {
                if ((k == possibleSegments[j].names.size()) && (((String)values.get(l)).length() != 0))
                {
                  matches = true;
                  break;
                }
                if (!((String)values.get(l)).equals((String)possibleSegments[j].names.get(k)))
                {
                  matches = false;
                  break;
                }
                k++;
              }
              if (!matches)
                continue;
            }
          }
          else if ((possibleSegments[j].count > 0) && (possibleSegments[j].children[0].kind == 0) && ((((MatchResult)alternateContexts.get(indexAdjust[0])).element instanceof AbstractSegment)) && (possibleSegments[j].children[0].required) && (possibleSegments[j].children[0].composite != ((AbstractSegment)((MatchResult)alternateContexts.get(indexAdjust[0])).element).getLayout()))
          {
            // Without resolved values, a definition is skipped when its first child is of kind 0
            // and required and its composite is not the current segment's layout.
            continue;
          }

          MatchResult seg = (MatchResult)alternateContexts.get(indexAdjust[0]);

          MessageComposite msg = null;
          // A segment whose layout belongs to this set is claimed, and the message is built on
          // that segment's writer and the context buffer; otherwise an empty message is built.
          if (((seg.element instanceof AbstractSegment)) && (((AbstractSegment)seg.element).getLayout().getSchema() == this.typeDefinition))
          {
            seg.unclaimed = false;
            msg = new MessageComposite(possibleSegments[j], seg.writer, context.buffer);
          }
          else
          {
            msg = new MessageComposite(possibleSegments[j]);
          }

          // The message is linked to this group only when the group has a parent.
          if (this.parent != null)
          {
            msg.parent = this;
            msg.index = this.elementCount;

          }

          int oldIndex = indexAdjust[0];
          try
          {
            boolean passed = true;

            for (int k = 0; k < msg.getDefinition().patternCount; k++)
            {
              // Only patterns whose trigger path starts with "(parent)" and that have a regex are
              // checked, and only when the message has a parent; a trigger value that does not
              // match rejects the candidate.
              if ((msg.getDefinition().patterns[k].getTriggerPath().length() == 0) || (!msg.getDefinition().patterns[k].getTriggerPath().startsWith("(parent)")) || (msg.getDefinition().patterns[k].getRegex() == null) || (msg.parent == null))
              {
                continue;
              }
              MessageElement trigger = msg.getElementAt(msg.getDefinition().patterns[k].getTriggerPath());

              if (!msg.getDefinition().patterns[k].getRegex().matchesString(trigger.getValue()))
                passed = false;
            }
            if ((passed) && (msg.parseSegments(context, alternateContexts, indexAdjust, el, callback)))
            {
              if (this.parent != null)
              {
                // The candidate is added to the children only when both the patterns and
                // parseSegments pass.
                this.elements.add(msg);
                this.elementCount += 1;
              }

              return msg;
            }
          }
          catch (BadParameterException fail)
          {
          }
          catch (Exception re)
          {
            re.printStackTrace();
          }
          // A failed candidate is released and recorded in context.cursor, and indexAdjust is
          // restored so the next candidate starts from the same match.
          msg.release(context.cursor);
          context.cursor.add(msg);
          indexAdjust[0] = oldIndex;
        }
      }
    }

    // no definition matched: keep the segment as a recovered element when parsing is relaxed
    if ((this.parent != null) && (this.typeDefinition.owner.isCollectMode()))
    {
      // The unmatched segment becomes the recovery element's first child and is removed from the
      // pending matches.
      ErrorRecovery recoveryElement = new ErrorRecovery(this.typeDefinition.owner, context.currentGroup, this, this.elementCount);
      recoveryElement.addChild(((MatchResult)alternateContexts.get(indexAdjust[0])).element);

      alternateContexts.remove(indexAdjust[0]);

      if (recoveryElement.parseChildren(context, el))
      {
        // On success the children are copied into a new collection, which then also receives the
        // recovery element.
        ElementCollection newElements = new ElementCollection();

        if (this.elements.count() != 0)
          newElements.addAll(this.elements);
        this.elements = newElements;

        this.elements.add(recoveryElement);

        this.elementCount += 1;

        return recoveryElement;
      }

      // A failed recovery element is recorded in context.cursor, and null is returned.
      context.cursor.add(recoveryElement);
    }

    return null;
  }

  final int findChildIndex(String path, int type, boolean includeHidden)
  {
    // An empty path returns a count by type: 1 children, 2 segments, 3 fields, 4 repeats; any
    // other type throws.
    if (path.length() == 0)
    {
      switch (type)
      {
      case 1:
        return this.elementCount;
      case 2:
        return countSegments(includeHidden);
      case 3:
        return countFields(includeHidden);
      case 4:
        return countRepeats(includeHidden);
      default:
        throw new BadParameterException("Internal error");
      }
    }

    String segmentIndexStr = "";
    String remaining = "";

    // A path without '[' is treated as "[*]" with the whole path as the remainder.
    if (path.charAt(0) != '[')
    {
      segmentIndexStr = "*";
      remaining = path;
    }
    else
    {
      int start_msg = path.indexOf(']');
      if (start_msg == -1)
      {
        throw new BadParameterException("Specified index " + path + " is missing closing square bracket");
      }

      segmentIndexStr = path.substring(1, start_msg);

      int next = StringUtils.findFirstOf(path, "./");
      if (next != -1)
      {
        remaining = path.substring(next + 1);
      }

    }

    // "*" sums the answers of all children; a number delegates to that child alone.
    if (segmentIndexStr.equalsIgnoreCase("*"))
    {
      int total = 0;

      for (int i = 0; i < this.elementCount; i++)
        total += ((AbstractMessageElement)this.elements.item(i)).findChildIndex(remaining, type, includeHidden);
      return total;
    }

    int segmentIndex = Integer.valueOf(segmentIndexStr).intValue();

    return ((AbstractMessageElement)getElementAt(segmentIndex)).findChildIndex(remaining, type, includeHidden);
  }

  /**
   * Each of the three counters sums the counts of the children, so an empty group gives 0.
   */
  final int countSegments(boolean includeHidden)
  {
    int total = 0;
    for (int i = 0; i < this.elementCount; i++)
      total += ((AbstractMessageElement)this.elements.item(i)).countSegments(includeHidden);
    return total;
  }

  final int countFields(boolean includeHidden)
  {
    int total = 0;
    for (int i = 0; i < this.elementCount; i++)
      total += ((AbstractMessageElement)this.elements.item(i)).countFields(includeHidden);
    return total;
  }

  final int countRepeats(boolean includeHidden)
  {
    int total = 0;
    for (int i = 0; i < this.elementCount; i++)
      total += ((AbstractMessageElement)this.elements.item(i)).countRepeats(includeHidden);
    return total;
  }

  final boolean hasRepeats()
  {
    // Only groups with a parent report repeats.
    return this.parent != null;
  }

  public final byte[] getBinaryValue()
  {
    throw new IllegalOperationException("getBinaryValue() can only be called on primitive binary fields");
  }

  public final int getSegmentNumber()
  {
    throw new IllegalOperationException("getSegmentNumber() can only be called on components within a segment");
  }

  public final int getSegmentNumberInMessage()
  {
    throw new IllegalOperationException("getSegmentNumberInMessage() can only be called on components within a segment");
  }

  /**
   * Clears cached paths recursively so appendPath rebuilds them from the current positions.
   */
  final void initialize() {
    this.path = null;

    for (int i = 0; i < this.elementCount; i++)
      ((AbstractMessageElement)this.elements.item(i)).initialize();
  }

  final boolean getFlagAt(int index) {
    return this.elements.item(index) != null;
  }

  public final boolean getUserData(String strField, StringBuffer jsonString) {
    // Returns false when the name is unknown to the owner, when there are no labels, or when no
    // label is stored for that index; otherwise the label is appended.
    int fieldId = this.typeDefinition.owner.indexOfName(strField);

    if ((fieldId == -1) || (this.typeDefinition.labels == null) || (!this.typeDefinition.labels.containsKey(new Integer(fieldId)))) {
      return false;
    }

    jsonString.append((String)this.typeDefinition.labels.get(new Integer(fieldId)));
    return true;
  }

  final MessageSetDef getSegmentDef()
  {
    return this.groupDefinition.metaDataSet;
  }

  /**
   * Adds this group first, then recurses using the collection's own count rather than
   * elementCount.
   */
  final void collectErrors(ValidationErrorMap map)
  {
    map.add(this);
    for (int i = 0; i < this.elements.getElementCount(); i++)
      ((AbstractMessageElement)this.elements.getElementAt(i)).collectErrors(map);
  }
}
