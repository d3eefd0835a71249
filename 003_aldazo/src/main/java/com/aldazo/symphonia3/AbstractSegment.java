/*
 * Models one parsed message segment as an array of child field slots, one per field in its layout
 * descriptor, created lazily on first access. The static factories pick a concrete segment kind
 * from the descriptor's flags. Parsing runs through parseSegmentHeader, then parseChild or
 * processChild for each field, parseTrailingData, and finally applyValues for deferred fields.
 * Rendering and validation each build a separator emitter and walk the fields in index order. The
 * separator state in the inherited context, the slot number in offset and the spill-file handle
 * are shared by every child, and any change pushes the segment back onto its store.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base for all segment kinds; it supplies field lookup, path building, validation and the shared
 * parse steps, and leaves parseSelf and custom-field handling to subclasses.
 */
abstract class AbstractSegment extends SegmentElement implements FieldProvider, ItemProvider, Externalizable {
  protected static final String LINE_BREAK = "\r\n";

  /**
   * Handle linking this segment to its spill file; setChanged and getSpillFile both reach the
   * store through it.
   */
  private StoreHandle observer;

  /**
   * Message item definition for this occurrence; null when the segment was built from a bare
   * Descriptor, and most lookups then fall back to layout.
   */
  private MessageItemDef segmentDef;

  /**
   * Field layout; its field count fixes the length of children and its separator fixes offset.
   */
  private Descriptor layout;

  /**
   * Segment context handed to every child; its owner also selects which separators to keep when
   * re-encoding.
   */
  private SegmentDef context2;

  /**
   * Separator slot number returned when this segment's separator was registered; children receive
   * it and parsing tests it with isOpen.
   */
  protected int offset;

  /**
   * One slot per layout field, null until created; a null slot counts as an empty, absent field
   * everywhere below.
   */
  protected BaseField[] children;

  // Path of this element, rebuilt when the cached value has been collected
  private SoftReference cachedPath;

  /**
   * Tests the composite flags in a fixed order (notation, then complex, then tagged), so the first
   * true flag wins; a composite that is both complex and tagged becomes a ComplexSegment, and one
   * with none of the flags becomes a SegmentCodec.
   */
  static AbstractSegment create(ObjectSpillFile spillFile, SegmentDef segmentContext, MessageItemDef element, BitWriter tokenState, AbstractMessageElement parentElement, int elementIndex, int number, boolean empty) {
    if (element.composite.isNotationSegment())
      return new NameValuePairSegmentImpl(spillFile, segmentContext, element, tokenState, parentElement, elementIndex, number, empty);
    else if (element.composite.isComplex())
      return new ComplexSegment(spillFile, segmentContext, element, tokenState, parentElement, elementIndex, number, empty);
    else if (element.composite.isTagged())
      return new TaggedSegmentImpl(spillFile, segmentContext, element, tokenState, parentElement, elementIndex, number, empty);
    return new SegmentCodec(spillFile, segmentContext, element, tokenState, parentElement, elementIndex, number, empty);
  }

  /**
   * Same selection as the other factory, but from a Descriptor alone, so the segment has no
   * parent, index 0 and no item definition.
   */
  static AbstractSegment create(ObjectSpillFile spillFile, SegmentDef segmentContext, Descriptor definition, BitWriter tokenState, int number, boolean empty) {
    if (definition.isNotationSegment())
      return new NameValuePairSegmentImpl(spillFile, segmentContext, definition, tokenState, number, empty);
    else if (definition.isComplex())
      return new ComplexSegment(spillFile, segmentContext, definition, tokenState, number, empty);
    else if (definition.isTagged())
      return new TaggedSegmentImpl(spillFile, segmentContext, definition, tokenState, number, empty);
    return new SegmentCodec(spillFile, segmentContext, definition, tokenState, number, empty);
  }

  /**
   * Layout must be set before the children array is sized and the separator slot is registered;
   * the segment is pushed to the spill file only after every field is set.
   */
  protected AbstractSegment(ObjectSpillFile spillFile, SegmentDef segmentContext, MessageItemDef element, BitWriter tokenState, AbstractMessageElement parentElement, int elementIndex, int number, boolean empty) {
    super(parentElement, elementIndex, tokenState, number, empty);
    context2 = segmentContext;
    segmentDef = element;
    layout = segmentDef.composite;
    children = new BaseField[layout.getFieldCount()];
    // Registers the layout's separator in slot 0 of the shared state; the returned slot is what
    // later isOpen and setSegmentRange calls use.
    offset = tokenState.setSeparatorText(0, layout.getSeparator());
    observer = new StoreHandle(spillFile, this);
    spillFile.push(this);
  }

  /**
   * Builds a segment without an item definition, so names, rules and metadata come only from the
   * layout.
   */
  protected AbstractSegment(ObjectSpillFile spillFile, SegmentDef segmentContext, Descriptor definition, BitWriter tokenState, int number, boolean empty) {
    super(null, 0, tokenState, number, empty);
    context2 = segmentContext;
    segmentDef = null;
    layout = definition;
    children = new BaseField[layout.getFieldCount()];
    offset = tokenState.setSeparatorText(0, layout.getSeparator());
    observer = new StoreHandle(spillFile, this);
    spillFile.push(this);
  }

  /**
   * Leaves every field unset; readExternal fills offset and children, and reattach restores the
   * definitions and parent links.
   */
  protected AbstractSegment() {
  }

  /**
   * Returns the field's required flag rather than whether data exists. For repeatable fields an
   * existing child's flag wins, then the layout flag when there is no item definition, and
   * otherwise the builder is asked with a one-element index list holding this field.
   */
  final boolean isChildPresent(int fieldIndex) {
    if (layout.get(fieldIndex).repeatable) {
      if (children[fieldIndex] != null)
        return children[fieldIndex].isRequired();
      if (null == segmentDef)
        return layout.get(fieldIndex).isRequired();
      IntList indexes = new IntList();
      indexes.add_back(fieldIndex);
      return segmentDef.builder.readRequired(indexes, 0);
    }
    return layout.get(fieldIndex).isRequired();
  }

  /**
   * For repeatable fields, a created child's stored value or the builder's string decides; in
   * every other case, including a repeatable field with neither, the answer is whether the layout
   * field's format text is non-empty.
   */
  final boolean hasChildData(int fieldIndex) {
    if (layout.get(fieldIndex).repeatable) {
      if (children[fieldIndex] != null)
        return children[fieldIndex].getStoredValue().length() != 0;
      if (segmentDef != null)
        return segmentDef.builder.readString(fieldIndex).length() != 0;
    }
    return layout.get(fieldIndex).getFormat().length() != 0;
  }

  /**
   * Item-definition rules take precedence over the layout's choice rules; with neither, no rule
   * affects the field.
   */
  final boolean evaluateChildRule(int fieldIndex) {
    if (segmentDef != null && segmentDef.getRules() != null)
      return segmentDef.getRules().anyRuleAffects(fieldIndex, this, children);
    if (layout.getChoice() != null)
      return layout.getChoice().anyRuleAffects(fieldIndex, this, children);
    return false;
  }

  public final String getValue() {
    return getEncodedValue();
  }

  /**
   * Uses a fresh emitter so rendering never disturbs the shared separator state; the flag is
   * passed to checkRules, with encodeBuffer using false and getLabel using true.
   */
  final StringBuffer render(boolean flag) {
    BitWriter emitter = newEmitter();
    emitter.resetOutput();
    checkRules(emitter, flag, (int[]) null);
    return emitter.getOutputBuffer();
  }

  /**
   * Starts from the current separators, resets them and then drops separators not used by this
   * layout's schema, so output only carries delimiters this segment can emit.
   */
  protected final BitWriter newEmitter() {
    BitWriter emitter = new BitWriter(getSeparators());
    emitter.resetAll(true, true);
    removeOtherSeparators(emitter, layout.getSchema(), layout);
    return emitter;
  }

  public final StringBuffer encodeBuffer() {
    return render(false);
  }

  final String getLabel() {
    return render(true).toString();
  }

  public final void setValue(String value) {
    setEncodedValue(value);
  }

  public final void setValue(byte[] bytes) {
    // Segments hold no binary value, so this always throws.
    throw new IllegalOperationException("setValue(byte[]) can only be called on primitive binary fields");
  }

  /**
   * Marks the segment changed and clears all children before checking the input, so null or empty
   * text leaves an empty segment and is returned as given. Otherwise the shared separator state is
   * reset to this context's owner and the text is parsed.
   */
  public final String setEncodedValue(String value) {
    setChanged(true);
    setEmpty();
    if (value == null || value.length() == 0)
      return value;
    context.resetAll(true, true);
    removeOtherSeparators(context, context2.owner, layout);
    // Parse errors go into a fresh map that is not kept, so a malformed value gives no error
    // report here.
    return encodeValue(value, new ValidationErrorMap());
  }

  /**
   * Clears existing children first so fields absent from the new text do not keep old data, then
   * parses with default options and returns the cursor's current text after parsing.
   */
  final String encodeValue(String value, ValidationErrorMap errors) {
    setEmpty();
    TextCursor cursor = new TextCursor(value);
    applyRuleTo(cursor, errors, new Options());
    return cursor.getCurrent();
  }

  /**
   * The item definition's name takes precedence over the layout name.
   */
  public final String getName() {
    if (segmentDef != null)
      return segmentDef.name;
    return layout.getName();
  }

  /**
   * Segments report node type 1; appendPath checks for parent type 2 to decide on bracketed
   * indexes.
   */
  public final int getNodeType() {
    return 1;
  }

  public final boolean isNull() {
    return false;
  }

  public final void setNull() {
  }

  /**
   * Uncreated slots count as empty, so a freshly built segment is empty until some child holds
   * data.
   */
  public final boolean isEmpty() {
    for (int i = 0; i < layout.getFieldCount(); i++) {
      if (children[i] != null && !children[i].isEmpty())
        return false;
    }
    return true;
  }

  /**
   * Empties the created children but keeps them in their slots, then marks the segment changed,
   * which pushes it to the store.
   */
  public final void setEmpty() {
    for (int i = 0; i < layout.getFieldCount(); i++) {
      if (children[i] != null)
        children[i].setEmpty();
    }
    setChanged(true);
  }

  public final boolean isPresent() {
    return !isEmpty();
  }

  /**
   * Validates with its own emitter; the unchanged flag is the inverse of isChanged and is passed
   * down to every child.
   */
  public final ValidationErrorCollection collectValidation(boolean withWarnings) {
    BitWriter emitter = newEmitter();
    ValidationErrorCollection errors = new ValidationErrorCollection();
    validateInto(emitter, errors, withWarnings, !isChanged());
    return errors;
  }

  public final ValidationErrorCollection validate() {
    return collectValidation(true);
  }

  public final ValidationErrorCollection validateWithErrorsOnly() {
    return collectValidation(false);
  }

  /**
   * Walks the segment with the given separator state, appending errors to errors. Warnings are
   * kept only when withWarnings is set, and the state is unwound on both the empty and the
   * non-empty path.
   */
  final void validateInto(BitWriter tokenState, ValidationErrorCollection errors, boolean withWarnings, boolean unchanged) {
    // In relaxed mode the state is not entered, so the matching unwind uses applyPrefix rather
    // than restoreSlots.
    if (!tokenState.isRelaxed())
      tokenState.enter(context2.owner, context2, getName());
    // An empty segment that is not required is checked only against its situational rule; for
    // example, when the rule evaluates true on the empty segment, one "Required According to
    // Situational Rule" error is added.
    if (isEmpty() && (segmentDef == null || !segmentDef.required)) {
      if (segmentDef != null && segmentDef.situation != null && segmentDef.situation.evaluate(this)) {
        int severity = tokenState.getErrorCode(ErrorCodes.ReqdSituationalRuleError);
        // Severity 0 is always reported and severity 2 only when warnings are wanted; any other
        // code suppresses the error. The same filter recurs below.
        if (0 == severity || (2 == severity && withWarnings))
          errors.add(new ValidationError(getPath(), "Required According to Situational Rule", ErrorCodes.ReqdSituationalRuleError, severity));
      }
      if (tokenState.isRelaxed())
        tokenState.applyPrefix(layout.getName());
      else
        tokenState.restoreSlots();
    } else {
      // A required or non-empty segment sets its field range before visiting its fields in index
      // order.
      tokenState.setSegmentRange(offset, layout.getFieldCount(), layout.isOdeSegment());
      tokenState.resolveForward(layout.getName());
      for (int i = 0; i < layout.getFieldCount(); i++) {
        if (children[i] != null) {
          // A created child that is empty and not required is only checked against its situational
          // rule; any other created child validates itself.
          if (!isChildPresent(i) && children[i].isEmpty()) {
            if (segmentDef != null)
              checkSituationalRule(i, tokenState, errors, withWarnings);
          } else
            children[i].validateInto(tokenState, errors, withWarnings, unchanged);
        } else if (isChildPresent(i)) {
          // With no child but a required field, a single-occurrence field is validated through a
          // temporary element that is not stored, while a repeating field is reported missing
          // directly.
          FieldDef field = layout.get(i);
          if (1 == field.maxRepeat) {
            switch (field.kind) {
            case 0:
              if (field.isCustom()) {
                // A custom field is built through createChild so its resolved kind is validated.
                createChild(i).validateInto(tokenState, errors, withWarnings, unchanged);
                children[i] = null;
              } else
                new TextElement(context2, field, offset, this, i, null).validateInto(tokenState, errors, withWarnings, unchanged);
              break;
            case 1:
              new CompositeElement(context2, field, context, offset, this, i, null).validateInto(tokenState, errors, withWarnings, unchanged);
              break;
            }
          } else {
            // The missing-field error path is the segment path plus "/" and the field name, for
            // example "P/F", and carries the field index as text.
            int severity = tokenState.getErrorCode(ErrorCodes.ReqdFieldMissingError);
            if (0 == severity || (2 == severity && withWarnings))
              errors.add(new ValidationError(new StringBuffer().append(getPath()).append("/").append(field.name).toString(), "Required field missing", ErrorCodes.ReqdFieldMissingError, getSegmentNumber(), new Integer(i).toString(), severity));
          }
        } else
          checkSituationalRule(i, tokenState, errors, withWarnings);
      }
      // Cross-field rules run after all fields, with item-definition rules taking precedence over
      // layout choice rules, the same order evaluateChildRule uses.
      if (segmentDef != null && segmentDef.getRules() != null)
        segmentDef.getRules().countFailures(layout.getFields(), this, children, tokenState, errors, withWarnings);
      else if (layout.getChoice() != null)
        layout.getChoice().countFailures(layout.getFields(), this, children, tokenState, errors, withWarnings);
      // For a non-empty segment, a situational rule that evaluates false counts as a violation.
      if (segmentDef != null && segmentDef.situation != null && !segmentDef.situation.evaluate(this)) {
        int severity = tokenState.getErrorCode(ErrorCodes.SituationalRuleError);
        if (0 == severity || (2 == severity && withWarnings))
          errors.add(new ValidationError(getPath(), "Situational Rule Violated", ErrorCodes.SituationalRuleError, severity));
      }
      // Unwinds in the reverse of the setup above: resolve backward, pop, suspend, then restore or
      // prefix.
      tokenState.resolveBackward(layout.getName());
      tokenState.popStack();
      tokenState.setSuspended(true);
      if (tokenState.isRelaxed())
        tokenState.applyPrefix(layout.getName());
      else
        tokenState.restoreSlots();
    }
  }

  /**
   * A root segment appends its own name and is never cached. Otherwise the cached string is
   * appended if still held; if not, the parent path is built first, then "[index]" under a type-2
   * parent or "/name" otherwise, and the whole buffer is cached.
   */
  final StringBuffer appendPath(StringBuffer buffer) {
    if (parent == null) {
      buffer.append(getName());
      return buffer;
    }
    String cached = ((cachedPath != null) ? (String) cachedPath.get() : null);
    if (null == cached) {
      parent.appendPath(buffer);
      if (parent.getNodeType() == 2) {
        buffer.append('[');
        // Fast path for small indexes: 7 appends the single character '7' (48 + 7), and 42 appends
        // '4' then '2'; 100 and above fall back to append(int).
        if (index < 10)
          buffer.append((char) (48 + index));
        else if (index < 100) {
          buffer.append((char) (48 + index / 10));
          buffer.append((char) (48 + index % 10));
        } else
          buffer.append(index);
        buffer.append(']');
      } else {
        // The slash is skipped when the parent contributed nothing, so the path does not start
        // with "/".
        if (buffer.length() > 0)
          buffer.append('/');
        buffer.append(getName());
      }
      String path = buffer.toString();
      cachedPath = new SoftReference(path);
    } else
      buffer.append(cached);
    return buffer;
  }

  /**
   * Rereads the cache after building because appendPath stores the result there; a root segment
   * never caches, so its path comes from the buffer.
   */
  public final String getPath() {
    String cached = ((cachedPath != null) ? (String) cachedPath.get() : null);
    if (cached != null)
      return cached;
    StringBuffer buffer = appendPath(new StringBuffer());
    cached = ((cachedPath != null) ? (String) cachedPath.get() : null);
    if (cached != null)
      return cached;
    return buffer.toString();
  }

  /**
   * Counts every layout field, created or not.
   */
  public final int getElementCount() {
    return (layout.getFieldCount());
  }

  /**
   * Rejects indexes outside 0 to field count minus one (with 5 fields, index 5 is "too high"),
   * then creates the child on demand.
   */
  public final MessageElement getElementAt(int elementIndex) {
    if (elementIndex < 0)
      throw new BadParameterException(new StringBuffer().append("Specified index ").append(elementIndex).append(" is less than zero").toString());
    if (elementIndex >= layout.getFieldCount())
      throw new BadParameterException(new StringBuffer().append("Specified index ").append(elementIndex).append(" is too high").toString());
    return getOrCreateChild(elementIndex);
  }

  /**
   * Lazily creates the child for a field. A single-occurrence field becomes text (or custom via
   * createChild) for kind 0 and composite for kind 1. A repeating field becomes a RepeatElement,
   * resolving its reference first when typeCode is 11.
   */
  protected final BaseField getOrCreateChild(int fieldIndex) {
    FieldDef field = (layout.get(fieldIndex));
    if (null == children[fieldIndex]) {
      BaseField handler = null;
      if (1 == field.maxRepeat) {
        switch (field.kind) {
        case 0:
          if (field.isCustom())
            handler = createChild(fieldIndex);
          else
            handler = new TextElement(context2, field, offset, this, fieldIndex, null);
          break;
        case 1:
          handler = new CompositeElement(context2, field, context, offset, this, fieldIndex, null);
          break;
        }
      } else if (11 == field.typeCode) {
        ResolvedReference references[] = new ResolvedReference[1];
        resolveChildKind(field, references);
        handler = (new RepeatElement(context2, field, context, offset, this, fieldIndex, references[0]));
      } else
        handler = (new RepeatElement(context2, field, context, offset, this, fieldIndex, null));
      children[fieldIndex] = handler;
      return handler;
    }
    // A child whose kind depends on another field's value is rebuilt when that value changed
    if (11 == field.typeCode) {
      // For an existing type-11 child, the key field's index comes from its schema's scale info,
      // and the key child is itself created if needed.
      int keyIndex = children[fieldIndex].getSchema().scaleInfo.getIndex();
      if (1 == (layout.get(keyIndex)).maxRepeat || 1 == field.maxRepeat) {
        MessageElement keyElement = getOrCreateChild(keyIndex);
        String keyValue = keyElement.getValue();
        // When the key's current value names a different type than the child was built for, the
        // child is replaced by a freshly resolved one, so its old data is dropped.
        if (children[fieldIndex].getRestrictions().isDifferentName(keyValue)) {
          children[fieldIndex] = null;
          children[fieldIndex] = createChild(fieldIndex);
        }
      }
    }
    return children[fieldIndex];
  }

  /**
   * Splits the path at the first '.', '/' or '['. A '.' or '/' is dropped while '[' stays with the
   * rest, so "A/B" gives head "A" and rest "B", and "A[2].B" gives head "A" and rest "[2].B" for
   * the child to resolve.
   */
  public final MessageElement getElementAt(String path) {
    String rest = "";
    String copy = new String(path);
    int pos = StringUtils.findFirstOf(copy, "./[");
    String head;
    if (pos == -1)
      head = copy;
    else {
      head = copy.substring(0, pos);
      if (copy.charAt(pos) != '[')
        pos++;
      rest = copy.substring(pos);
    }
    // "(parent)" in any case steps up one level, or two when the parent is a SegmentGroup whose
    // definition flag is set.
    if (parent != null && head.equalsIgnoreCase("(parent)")) {
      AbstractMessageElement target;
      if (parent instanceof SegmentGroup && ((SegmentGroup) parent).getDefinition().flag)
        target = parent.parent;
      else
        target = parent;
      if (rest.length() > 0)
        return target.getElementAt(rest);
      return target;
    }
    // Field names match case-insensitively and the first match wins; an unknown name throws.
    for (int i = 0; i < layout.getFieldCount(); i++) {
      if (head.equalsIgnoreCase((layout.get(i)).name)) {
        if (rest.equals(""))
          return getElementAt(i);
        return getElementAt(i).getElementAt(rest);
      }
    }
    throw new BadParameterException(new StringBuffer().append("Child ").append(head).append(" not found in segment ").append(layout.getName()).toString());
  }

  /**
   * Splits the path like getElementAt, but only already-created children contribute, and a named
   * field with no child yields an empty collection instead of an exception.
   */
  public final ElementCollection getElementCollection(String path) {
    String rest = "";
    String copy = new String(path);
    int pos = StringUtils.findFirstOf(copy, "./[");
    String head;
    if (pos == -1)
      head = copy;
    else {
      head = copy.substring(0, pos);
      if (copy.charAt(pos) != '[')
        pos++;
      rest = copy.substring(pos);
    }
    ElementCollection collection = new ElementCollection();
    // "*" walks every created child; when a rest path remains, a child is descended only if it
    // holds data or is required.
    if (head.equals("*")) {
      for (int i = 0; i < layout.getFieldCount(); i++) {
        if (children[i] != null) {
          if (rest.equals(""))
            collection.add(getElementAt(i));
          else if (!getElementAt(i).isEmpty() || isChildPresent(i))
            collection.addAll(getElementAt(i).getElementCollection(rest));
        }
      }
      return collection;
    }
    for (int i = 0; i < layout.getFieldCount(); i++) {
      if (head.equalsIgnoreCase((layout.get(i)).name)) {
        if (children[i] != null) {
          if (rest.equals(""))
            collection.add(getElementAt(i));
          else if (!getElementAt(i).isEmpty() || isChildPresent(i))
            collection.addAll(getElementAt(i).getElementCollection(rest));
        }
        return collection;
      }
    }
    throw new BadParameterException(new StringBuffer().append("Child ").append(head).append(" not found in segment ").append(layout.getName()).toString());
  }

  /**
   * Segments are not repeating items, so this and the following three mutators always throw.
   */
  public final void removeElementAt(int elementIndex) {
    throw new IllegalOperationException("removeElementAt() can only be called on repeating items");
  }

  public final void removeAllElements() {
    throw new IllegalOperationException("removeAllElements() can only be called on repeating items");
  }

  public final MessageElement appendElement(String value) {
    throw new IllegalOperationException("appendElement() can only be called on repeating items");
  }

  public final MessageElement appendElement() {
    throw new IllegalOperationException("appendElement() can only be called on repeating items");
  }

  /**
   * These two repeat-only operations always throw on a segment.
   */
  final boolean rejectInternal(AbstractSegment element, int position) {
    throw new IllegalOperationException("Internal element");
  }

  final boolean matchesIndexes(IntList indexes, int position) {
    throw new IllegalOperationException("Internal element");
  }

  public final MessageElement getParent() {
    return parent;
  }

  /**
   * Item-definition metadata takes precedence over the layout's.
   */
  public final MetaData getMetaData() {
    if (segmentDef != null)
      return segmentDef.getMetaData();
    return layout.getMetaData();
  }

  /**
   * Any maxRepeat other than 1 counts as indexed, including values such as 0.
   */
  final boolean hasIndex(int fieldIndex) {
    return (layout.get(fieldIndex).maxRepeat != 1);
  }

  /**
   * Reads one field's raw text from the parser and hands it to processCustomElementDuringParse. A
   * maximum length is passed only while this segment's separator slot is closed; otherwise 0 is
   * passed. found reports whether non-empty text was read.
   */
  protected final void processChild(ParseInput parser, ValidationErrorMap errors, int fieldIndex, boolean flag, boolean customFlag, boolean[] found) {
    String value = null;
    FieldDef field = layout.get(fieldIndex);
    BaseField handler = getOrCreateChild(fieldIndex);
    if (!(handler instanceof ArrayField) && !(handler instanceof FormattedTextElement)) {
      if (handler instanceof CompositeElement) {
        if (!context.isOpen(offset))
          value = context.matchOutput(parser, field.getMaxLength(), false, false, (int[]) null, (SegmentHeader) null);
        else
          value = context.matchOutput(parser, 0, false, false, (int[]) null, (SegmentHeader) null);
      } else if (field.typeCode == 5) {
        // Length is taken from the preceding count field
        int length = 0;
        // When several earlier fields match the count field name, the last created one wins; for
        // example, a count field yielding 12 makes the next 12 characters the value, and a count
        // of 0 or no such field leaves the value null.
        for (int i = 0; i < fieldIndex; i++) {
          if (layout.get(i).name.equalsIgnoreCase(field.getCountFieldName()) && children[i] != null)
            length = countOf(children[i].getValue());
        }
        if (length > 0)
          value = parser.getTextFor(length);
      } else if (!context.isOpen(offset))
        value = context.matchOutput(parser, field.getMaxLength(), true, flag, (int[]) null, (SegmentHeader) null);
      else
        value = context.matchOutput(parser, 0, true, flag, (int[]) null, (SegmentHeader) null);
    } else {
      // When this returns true the separator stack was saved, and it is restored after the read
      // below.
      boolean aliased = needsDataAlias(field, handler);
      boolean popped = false;
      SegmentHeader header = null;
      if (handler instanceof FormattedTextElement)
        header = ((FormattedTextElement) handler).getFieldDescriptor();
      else if (fieldIndex == layout.getFieldCount() - 1 && offset == ((ArrayField) handler).getDelimiter().getIndex() && context.isOpen(offset)) {
        context.popStack();
        popped = true;
      }
      if (!popped && !context.isOpen(offset))
        value = context.matchOutput(parser, field.getMaxLength(), true, false, (int[]) null, header);
      else
        value = context.matchOutput(parser, 0, true, false, (int[]) null, header);
      if (popped)
        context.setSegmentRange(offset, layout.getFieldCount(), layout.isOdeSegment());
      if (aliased)
        context.restoreStack();
    }
    found[0] = (value != null && value.length() != 0);
    processCustomElementDuringParse(fieldIndex, handler, value, errors, customFlag);
  }

  /**
   * When the variable map links a field to a dependent field, the dependent child is rebuilt after
   * the source changes; for example, a map entry 2 to 5 makes a change in field 2 rebuild the
   * child of field 5.
   */
  final void updateRange(int fieldIndex, int start, boolean all) {
    if (layout.getVariableMap().containsKey(new Integer(fieldIndex))) {
      int targetIndex = ((Integer) layout.getVariableMap().get(new Integer(fieldIndex))).intValue();
      AbstractMessageElement target = children[targetIndex];
      if (target != null) {
        // For a repeating source with a start position, repeat entries from start onward are
        // refreshed: only the one at start unless all is set.
        if ((layout.get(fieldIndex)).maxRepeat != 1 && start != -1) {
          if (target.getElementCount() > start) {
            int count = target.getElementCount();
            for (int i = start; i < count; i++) {
              AbstractMessageElement element = (AbstractMessageElement) target.getElementAt(i);
              if (layout.getVariableMap().containsKey(element))
                layout.getVariableMap().remove(element);
              ((RepeatElement) target).refreshElement(i);
              if (!all)
                break;
            }
          }
        } else {
          // Otherwise the dependent child is discarded and recreated through getElementAt, then
          // given its old text back; an empty old value leaves the slot empty.
          String value = children[targetIndex].getValue();
          if (layout.getVariableMap().containsKey(target))
            layout.getVariableMap().remove(target);
          children[targetIndex] = null;
          if (value.length() > 0)
            getElementAt(targetIndex).setValue(value);
        }
      }
    }
  }

  /**
   * Returns whether the segment matched the input; applyRuleTo discards this segment's errors when
   * it did not.
   */
  abstract boolean parseSelf(ParseInput parser, ValidationErrorMap errors, Options parseFlags);

  /**
   * Matches the segment name and its following separator, then records which terminator slots are
   * open. A name mismatch sets parseFlags.mismatch and returns false; an empty layout name skips
   * the name test.
   */
  protected final boolean parseSegmentHeader(ParseInput parser, Options parseFlags, int[] terminators, boolean[] flags) {
    if ((layout.getSchema().properties[0].getFlags() & 0x10) != 0)
      parser.startsWith(context.textFor(0));
    if (layout.getName().length() != 0 && !parser.startsWith(layout.getName())) {
      parseFlags.mismatch = true;
      return false;
    }
    // When the separators are still incomplete, they are learned from the input at the name, then
    // narrowed to this schema.
    if (context.isIncomplete()) {
      context.apply(layout.getName(), parser);
      removeOtherSeparators(context, layout.getSchema(), layout);
    }
    // When this segment's slot carries flag 16, a separator after the name is matched; if this
    // slot is the conflicting one, a separator followed by CRLF is required instead. A match
    // clears flags[0].
    if (context.hasFlagSet(offset, 16)) {
      boolean matched = false;
      if (context.getConflictSlot() != context.getCurrent())
        matched = parser.startsWith(context.getSeparatorText(offset));
      else
        matched = parser.matchPair(context.getSeparatorText(offset), "\r\n");
      if (matched)
        flags[0] = false;
    }
    // Bit mask of the terminator slots in use: 1 = slot 18, 2 = slot 19, 4 = slot 0
    terminators[0] = 0;
    if (context.isOpen(18))
      terminators[0] |= 0x1;
    if (context.isOpen(19))
      terminators[0] |= 0x2;
    if (context.isOpen(0))
      terminators[0] |= 0x4;
    context.setSegmentRange(offset, layout.getFieldCount(), layout.isOdeSegment());
    return true;
  }

  protected abstract void processCustomElementDuringParse(int fieldIndex, MessageElement element, String value, ValidationErrorMap errors, boolean bool);

  /**
   * Each subfield pattern that names a path requires that element's label to match its regex, or
   * to be non-empty when no regex is set. An unknown path counts as a mismatch, and the first
   * failure sets mismatch and stops.
   */
  protected final boolean checkConditions(Options parseFlags) {
    for (int i = 0; i < layout.getSubfieldCount(); i++) {
      try {
        PatternSegment pattern = layout.getSubfield(i);
        if (pattern.getClassName().length() != 0) {
          String label = (((AbstractMessageElement) getElementAt(pattern.getClassName())).getLabel());
          if (pattern.getRegex() != null) {
            if (!pattern.getRegex().matchesString(label)) {
              parseFlags.mismatch = true;
              return false;
            }
          } else if (label.length() == 0) {
            parseFlags.mismatch = true;
            return false;
          }
        }
      } catch (BadParameterException e) {
        parseFlags.mismatch = true;
        return false;
      }
    }
    return true;
  }

  /**
   * Finishes a segment after its fields: learns separators at the end when they are still
   * incomplete, then consumes leftover text and tests each terminator tracked in the mask from
   * parseSegmentHeader, in order slot 0, 19, 18. A terminator whose slot is the conflict slot must
   * be followed by CRLF.
   */
  protected final void parseTrailingData(ParseInput parser, boolean flag, int terminators, boolean allowExtra, Options parseFlags, ValidationErrorMap errors, boolean withWarnings) {
    BitWriter separators = getSeparators();
    if (separators.isIncomplete())
      separators.endSegment(layout.getName(), parser);
    separators.applyPrefix(layout.getName());
    // With flag false and slot 0 open, leftover text is not read, so no extra-data error can be
    // raised.
    boolean skipRest = !flag && separators.isOpen(0);
    if (terminators != 0 && (layout.getSchema().properties[0].getFlags() & 0x10) == 0) {
      String terminator18 = context.textFor(18);
      String terminator19 = context.textFor(19);
      String terminator0 = context.textFor(0);
      String extra = null;
      if (!skipRest)
        extra = context.matchOutput(parser, 0, true, false, (int[]) null, (SegmentHeader) null);
      if ((terminators & 0x4) == 4) {
        if (context.getConflictSlot() != 0) {
          if (parser.startsWith(terminator0))
            parseFlags.terminator0Found = true;
        } else if (parser.matchPair(terminator0, "\r\n"))
          parseFlags.terminator0Found = true;
      }
      if ((terminators & 0x2) == 2) {
        if (context.getConflictSlot() != 19) {
          if (parser.startsWith(terminator19))
            parseFlags.terminator19Found = true;
        } else if (parser.matchPair(terminator19, "\r\n"))
          parseFlags.terminator19Found = true;
      }
      if ((terminators & 0x1) == 1) {
        if (context.getConflictSlot() != 18) {
          if (parser.startsWith(terminator18))
            parseFlags.terminator18Found = true;
        } else if (parser.matchPair(terminator18, "\r\n"))
          parseFlags.terminator18Found = true;
      }
      // Leftover text is reported as extra data unless allowExtra is set, and parseFlags.extraData
      // is set even when the severity filter drops the error.
      if (!allowExtra && extra != null && extra.length() != 0) {
        parseFlags.extraData = true;
        int severity = getSeparators().getErrorCode(ErrorCodes.SegmentExtraDataError);
        if (0 == severity || (2 == severity && withWarnings))
          errors.addError(this, new ValidationError("", new StringBuffer().append("Extra data found at end of segment: ").append(extra).toString(), ErrorCodes.SegmentExtraDataError, severity));
      }
    }
  }

  /**
   * Prepares output of one segment and returns false, after unwinding the state, when there is
   * nothing to write. The test reads as (item required) or (not empty), so a required segment is
   * written even when empty.
   */
  protected final boolean beginSegment(BitWriter tokenState, boolean[] flagged, int[] lastIndex, int[] segmentNumber) {
    if (!tokenState.isRelaxed())
      tokenState.enter(context2.owner, context2, getName());
    if (segmentDef != null && segmentDef.required || !isEmpty()) {
      // flagged[0] means every field is written: set for ODE segments or when the state's current
      // flag is off.
      flagged[0] = layout.isOdeSegment();
      if (!tokenState.currentFlag())
        flagged[0] = true;
      tokenState.pushSeparator(16);
      tokenState.appendText(layout.getName());
      tokenState.setSegmentRange(offset, layout.getFieldCount(), layout.isOdeSegment());
      if (tokenState.isIncomplete())
        tokenState.appendMatched(tokenState.resolveForward(layout.getName()), (PathLocator) null);
      lastIndex[0] = -1;
      if (!flagged[0]) {
        boolean flagOne = layout.getSchema().owner.isFlagOne();
        boolean flagTwo = layout.getSchema().owner.isFlagTwo();
        // Find the last field that has to be written
        for (int i = layout.getFieldCount() - 1; i >= 0; i--) {
          if (isChildPresent(i) || null != children[i] && !children[i].isEmpty() || (flagOne && hasChildData(i)) || (flagTwo && evaluateChildRule(i))) {
            lastIndex[0] = i;
            break;
          }
        }
      } else
        lastIndex[0] = layout.getFieldCount() - 1;
      // Assigns the current counter value and then advances the shared counter.
      if (segmentNumber != null)
        setSegmentNumber(segmentNumber[0]++);
      return true;
    }
    if (tokenState.isRelaxed())
      tokenState.applyPrefix(layout.getName());
    else
      tokenState.restoreSlots();
    return false;
  }

  /**
   * Only repeatable fields with a situational condition in the item definition are checked. A
   * missing child is created just for the test and removed again, and an error is added when the
   * condition evaluates true.
   */
  protected final void checkSituationalRule(int fieldIndex, BitWriter tokenState, ValidationErrorCollection errors, boolean withWarnings) {
    if ((layout.get(fieldIndex)).repeatable && segmentDef != null) {
      CompoundCondition condition = segmentDef.builder.readExtra(fieldIndex);
      if (condition != null) {
        BaseField handler = children[fieldIndex];
        boolean temporary = false;
        if (null == handler) {
          handler = getOrCreateChild(fieldIndex);
          temporary = true;
        }
        if (condition.evaluate(handler)) {
          int severity = tokenState.getErrorCode(ErrorCodes.SituationalRuleError);
          if (0 == severity || (2 == severity && withWarnings))
            errors.add(new ValidationError(new StringBuffer().append(getPath()).append("/").append((layout.get(fieldIndex)).name).toString(), "Situational rule violated", ErrorCodes.SituationalRuleError, getSegmentNumber(), new Integer(fieldIndex).toString(), severity));
        }
        if (temporary)
          children[fieldIndex] = null;
      }
    }
  }

  /**
   * A failed parse removes the errors this segment and its children already recorded, so a
   * non-matching attempt leaves no trace in the map.
   */
  final boolean applyRuleTo(ParseInput parser, ValidationErrorMap errors, Options parseFlags) {
    boolean parsed = parseSelf(parser, errors, parseFlags);
    if (!parsed)
      discardErrors(errors);
    return parsed;
  }

  /**
   * This segment's own errors are removed only when it has a store handle; children are always
   * visited.
   */
  final void discardErrors(ValidationErrorMap errors) {
    if (observer != null)
      errors.removeError((AbstractMessageElement) this);
    for (int i = 0; i < getLayout().getFieldCount(); i++) {
      if (children[i] != null)
        children[i].discardErrors(errors);
    }
  }

  /**
   * Parses one field into its child and sets found[0]. Deferred fields only store their raw text
   * in a map created on first use, keyed by field index, for applyValues; repeating fields parse
   * themselves and are dropped again when empty.
   */
  final void parseChild(int fieldIndex, FieldDef field, ParseInput parser, ValidationErrorMap errors, boolean flag, boolean[] found, HashMap[] deferred, Options parseFlags) {
    if (field.isDeferred()) {
      Object value = null;
      String text;
      if (!context.isOpen(offset))
        text = context.matchOutput(parser, field.getMaxLength(), false, false, (int[]) null, (SegmentHeader) null);
      else
        text = context.matchOutput(parser, 0, false, false, (int[]) null, (SegmentHeader) null);
      // Deferred values are applied later by applyValues
      if (text != null && text.length() != 0) {
        if (null == deferred[0])
          deferred[0] = new HashMap();
        deferred[0].put(new Integer(fieldIndex), text);
        found[0] = true;
      } else
        found[0] = false;
    } else if (field.maxRepeat != 1) {
      MessageElement element = getElementAt(fieldIndex);
      found[0] = ((AbstractMessageElement) element).applyRuleTo(parser, errors, parseFlags);
      if (element.isEmpty())
        children[fieldIndex] = null;
    } else if (field.isCustom())
      processChild(parser, errors, fieldIndex, flag, true, found);
    else {
      boolean parsed = false;
      String text = null;
      // A composite with a closed slot and no maximum length parses straight from the input; every
      // other case reads text first and parses it through a TextCursor.
      if (1 == field.kind) {
        if (!context.isOpen(offset)) {
          if (0 == field.getMaxLength()) {
            found[0] = ((AbstractMessageElement) getElementAt(fieldIndex)).applyRuleTo(parser, errors, parseFlags);
            parsed = true;
          } else
            text = context.matchOutput(parser, field.getMaxLength(), false, false, (int[]) null, (SegmentHeader) null);
        } else
          text = context.matchOutput(parser, 0, false, false, (int[]) null, (SegmentHeader) null);
      } else if (5 == field.typeCode) {
        // Length is taken from the preceding count field
        int length = 0;
        // Same rule as in processChild: the last created earlier field with the count name sets
        // the length, and 0 reads nothing.
        for (int i = 0; i < fieldIndex; i++) {
          if (getLayout().get(i).name.equalsIgnoreCase(field.getCountFieldName()) && children[i] != null)
            length = countOf(children[i].getValue());
        }
        if (length > 0)
          text = parser.getTextFor(length);
      } else if (!context.isOpen(offset))
        text = context.matchOutput(parser, field.getMaxLength(), true, flag, (int[]) null, (SegmentHeader) null);
      else
        text = context.matchOutput(parser, 0, true, flag, (int[]) null, (SegmentHeader) null);
      if (!parsed) {
        if (text != null && text.length() > 0) {
          MessageElement element = getElementAt(fieldIndex);
          TextCursor cursor = new TextCursor(text);
          ((AbstractMessageElement) element).applyRuleTo(cursor, errors, parseFlags);
          found[0] = true;
        } else if (fieldIndex != 0)
          found[0] = false;
      }
    }
  }

  /**
   * Consumes text left after a field and reports it unless the severity is 1, independent of any
   * warnings setting. It returns false only when the separator that stopped the read was this
   * segment's own but did not match while the alternative text did.
   */
  final boolean checkFieldTrailing(int fieldIndex, ParseInput parser, boolean reportExtra, ValidationErrorMap errors, String separator, String alternative, boolean[] flags) {
    int[] slot = new int[1];
    String extra = context.matchOutput(parser, 0, false, false, slot, (SegmentHeader) null);
    if (reportExtra && null != extra && extra.length() > 0) {
      int severity = getSeparators().getErrorCode(ErrorCodes.FieldExtraDataError);
      if (1 != severity) {
        errors.addError(this, new ValidationError(new StringBuffer().append(getPath()).append("/").append((layout.get(fieldIndex)).name).toString(), new StringBuffer().append("Extra data found after field: ").append(extra).toString(), ErrorCodes.FieldExtraDataError, getSegmentNumber(), "", severity));
      }
    }
    // Slot 21 counts as this segment's separator when this segment holds the conflict slot.
    if (offset == slot[0] || (21 == slot[0] && context.getConflictSlot() == offset)) {
      boolean matched = false;
      if (context.getConflictSlot() != context.getCurrent())
        matched = parser.startsWith(separator);
      else
        matched = parser.matchPair(separator, "\r\n");
      if (!matched && alternative.length() != 0 && parser.startsWith(alternative))
        return false;
      // Schema property flags 0x30 on this slot clear flags[0] after a separator stop.
      if ((layout.getSchema().properties[offset].getFlags() & 0x30) != 0)
        flags[0] = false;
    }
    return true;
  }

  /**
   * Applies deferred raw values in hash-map order, not field order, sharing one Options object.
   * For result types 0, 2 and 3 separators are compressed first; for types 2 and 3 a saved alias
   * stack is restored afterwards.
   */
  final void applyValues(HashMap values, ValidationErrorMap errors) {
    Options parseFlags = new Options();
    Iterator iterator = values.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      int fieldIndex = ((Integer) entry.getKey()).intValue();
      BaseField handler = getOrCreateChild(fieldIndex);
      int resultType = handler.getRestrictions().getResultType();
      String value = (String) entry.getValue();
      if (3 == resultType || 2 == resultType || 0 == resultType) {
        boolean aliased = false;
        if (3 == resultType || 2 == resultType)
          aliased = needsDataAlias(layout.get(fieldIndex), handler);
        value = context.compressSeparators(value);
        if (aliased)
          context.restoreStack();
      }
      handler.applyRuleTo(new TextCursor(value), errors, parseFlags);
    }
  }

  final MessageItemDef getSegmentDef2() {
    return segmentDef;
  }

  /**
   * Accepts only an item definition whose composite is the same layout object (identity check);
   * any other throws.
   */
  final void setSegmentDef(MessageItemDef element) {
    if (layout != element.composite)
      throw new RuntimeException();
    segmentDef = element;
  }

  final Descriptor getLayout() {
    return layout;
  }

  final SegmentDef getContext2() {
    return context2;
  }

  final MessageSetDef getSegmentDef() {
    return layout.getSchema();
  }

  public final FieldDef[] getFields() {
    return layout.getFields();
  }

  public final AbstractMessageElement[] getItems() {
    return children;
  }

  /**
   * Writes state, offset, slot count, then each child (null included); readExternal reads the same
   * order. Definitions are not written and are restored by reattach.
   */
  public final void writeExternal(ObjectOutput output) throws IOException {
    writeState(output);
    output.writeInt(offset);
    output.writeInt(children.length);
    for (int i = 0; i < children.length; i++)
      output.writeObject(children[i]);
  }

  public final void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    readState(input);
    offset = input.readInt();
    int count = input.readInt();
    // The array length comes from the stream, so it matches the written segment, not the current
    // layout.
    children = new BaseField[count];
    for (int i = 0; i < count; i++)
      children[i] = (BaseField) input.readObject();
  }

  /**
   * Restores links that serialization leaves out: parent, index, the parent's separators as
   * context, and both definitions. Each created child is reattached with its field definition.
   */
  final void reattach(PcfDocument document, Descriptor definition, MessageItemDef element, SegmentDef segmentContext, AbstractMessageElement parentElement, int elementIndex) {
    parent = parentElement;
    index = elementIndex;
    context = parentElement.getSeparators();
    context2 = segmentContext;
    segmentDef = element;
    layout = definition;
    for (int i = 0; i < layout.getFieldCount(); i++) {
      if (children[i] != null)
        children[i].attach(document, (layout.get(i)), this, i);
    }
  }

  final StoreHandle getObserver() {
    return observer;
  }

  final void setObserver(StoreHandle handle) {
    observer = handle;
  }

  /**
   * Points this segment and every created child at the given separator state.
   */
  final void clearSeparatorValues(BitWriter tokenState) {
    this.context = tokenState;
    for (int i = 0; i < layout.getFieldCount(); i++) {
      if (children[i] != null)
        children[i].clearSeparatorValues(tokenState);
    }
  }

  /**
   * Replaces the segment context here and in every created child.
   */
  final void applyRules(SegmentDef segmentContext) {
    this.context2 = segmentContext;
    for (int i = 0; i < layout.getFieldCount(); i++) {
      if (children[i] != null)
        children[i].applyRules(segmentContext);
    }
  }

  public final byte[] getBinaryValue() {
    throw new IllegalOperationException("getBinaryValue() can only be called on primitive binary fields");
  }

  /**
   * Drops the cached path here and below, so paths are rebuilt after parents or indexes change.
   */
  final void initialize() {
    cachedPath = null;
    for (int i = 0; i < layout.getFieldCount(); i++) {
      if (children[i] != null)
        children[i].initialize();
    }
  }

  final boolean isChildFilled(int fieldIndex) {
    return children[fieldIndex] != null;
  }

  /**
   * True only when the item definition holds an expression for this index.
   */
  final boolean isIndexValid(int fieldIndex) {
    if (segmentDef != null && segmentDef.getChild(fieldIndex) != null)
      return true;
    return false;
  }

  /**
   * Evaluates the item definition's expression over the fields and children, or gives 0.0 when
   * there is none.
   */
  final double getNumberAt(int fieldIndex) {
    if (segmentDef != null) {
      GuardedExpression expression = segmentDef.getChild(fieldIndex);
      if (expression != null)
        return (expression.evaluate(layout.getFields(), this, children));
    }
    return 0.0;
  }

  /**
   * String form of the same expression, or an empty string when there is none.
   */
  final String getStringAt(int fieldIndex) {
    if (segmentDef != null) {
      GuardedExpression expression = segmentDef.getChild(fieldIndex);
      if (expression != null)
        return (expression.evaluateAsString(layout.getFields(), this, children));
    }
    return "";
  }

  /**
   * Builds but does not store a child. The kind is resolved first, which may create the key child;
   * a repeating field always becomes a RepeatElement, and a single field maps kinds 0 to 3 onto
   * text, composite, formatted text and array.
   */
  protected final BaseField createChild(int fieldIndex) {
    FieldDef field = (getLayout().get(fieldIndex));
    ResolvedReference[] references = new ResolvedReference[1];
    int kind = resolveChildKind(field, references);
    BaseField handler = null;
    if (field.maxRepeat != 1)
      handler = (new RepeatElement(context2, (layout.get(fieldIndex)), context, offset, this, fieldIndex, references[0]));
    else {
      switch (kind) {
      case 0:
        handler = (new TextElement(context2, (layout.get(fieldIndex)), offset, this, fieldIndex, references[0]));
        break;
      case 1:
        handler = (new CompositeElement(context2, (layout.get(fieldIndex)), context, offset, this, fieldIndex, references[0]));
        break;
      case 2:
        handler = (new FormattedTextElement(context2, (layout.get(fieldIndex)), offset, this, fieldIndex, references[0]));
        break;
      case 3:
        handler = (new ArrayField((layout.get(fieldIndex)), context, offset, this, fieldIndex, references[0]));
        break;
      }
    }
    return handler;
  }

  /**
   * Looks the name up in the schema owner and, when the layout's attributes hold that index,
   * appends its text and returns true; otherwise the buffer is left as is.
   */
  public final boolean getUserData(String name, StringBuffer buffer) {
    int fieldIndex = layout.getSchema().owner.indexOfName(name);
    if (fieldIndex != -1 && layout.getAttributes() != null && layout.getAttributes().containsKey(new Integer(fieldIndex))) {
      buffer.append((String) layout.getAttributes().get(new Integer(fieldIndex)));
      return true;
    }
    Object value = null;
    return false;
  }

  /**
   * Kind codes: typeCode 11 takes its kind from the key field's current value resolved against the
   * schema and returns the reference through references; 10 gives 3; 9 gives 2 unless its value
   * map is first; anything else gives 0.
   */
  protected final int resolveChildKind(FieldDef field, ResolvedReference[] references) {
    int typeCode = field.typeCode;
    if (11 == typeCode) {
      MessageElement keyElement = this.getOrCreateChild(field.scaleInfo.getIndex());
      references[0] = new ResolvedReference(field.scaleInfo);
      return references[0].resolve(keyElement.getValue(), this.getLayout().getSchema());
    }
    if (10 == typeCode)
      return 3;
    if (9 == typeCode) {
      if (!field.valueMap.isFirst())
        return 2;
    }
    return 0;
  }

  /**
   * Picks a header whose presence must be marked during reading. For an ArrayField it is the
   * type-9 target of its field reference when that target is not first; otherwise it is the
   * element reference for typeCode 11 or the value map for 9. A true result means the stack was
   * saved and the caller must restore it.
   */
  protected final boolean needsDataAlias(FieldDef field, BaseField handler) {
    SegmentHeader header = null;
    if (handler instanceof ArrayField) {
      FieldInfo fieldInfo = null;
      if (11 == field.typeCode)
        fieldInfo = handler.getRestrictions().getFieldRef();
      else if (10 == field.typeCode)
        fieldInfo = field.compositeRef;
      if (9 == fieldInfo.getTypeCode()) {
        if (!fieldInfo.target.isFirst())
          header = fieldInfo.target;
      }
    } else if (11 == field.typeCode)
      header = handler.getRestrictions().getElementRef();
    else if (9 == field.typeCode)
      header = field.valueMap;
    if (header != null) {
      context.saveStack();
      context.markPresent(header.getPresent());
      return true;
    }
    return false;
  }

  /**
   * True whenever the segment has a parent.
   */
  final boolean hasRepeats() {
    return parent != null;
  }

  /**
   * Only a change to true pushes the segment onto the store, so the handle must already be set, as
   * the constructors and setObserver ensure.
   */
  final void setChanged(boolean changed) {
    super.setChanged(changed);
    if (changed)
      getObserver().getStore().push(this);
  }

  // the segment's handle, definitions and field flags under the names the field code uses
  final StoreHandle getHandle() {
    return observer;
  }

  /**
   * Reports the required flag, as isChildPresent does.
   */
  final boolean getFlagAt(int fieldIndex) {
    return isChildPresent(fieldIndex);
  }

  final AbstractSegment getFieldData() {
    return this;
  }

  final Descriptor getTagInfo() {
    return layout;
  }

  final SegmentDef getSeparatorDef() {
    return context2;
  }

  /**
   * The spill file comes from the handle, not from a separate field.
   */
  final ObjectSpillFile getSpillFile() {
    return observer.getStore();
  }

  final StoreHandle getSeparators2() {
    return observer;
  }

  // the parse steps under the names the segment kinds use
  protected final BaseField createChildAt(int fieldIndex) {
    return getOrCreateChild(fieldIndex);
  }
}
