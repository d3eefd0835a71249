/*
 * Holds one composite field of a message as a fixed array of child fields, one slot per field of
 * its CompositeDefinition, created on demand by getElementAt. Text comes in through
 * setEncodedValue, which parses it with applyRuleTo and validateElement and reads each child's
 * span through the encoder BitWriter. Text goes out through checkRulesWith, which writes the
 * children and their separators into a writer and backs renderValue, getLabel and validateInto.
 * Fields of type code 11 depend on the value of a target field, and updateRange rebuilds them when
 * that target changes. In checkRulesWith and applyRuleTo, each enter on a writer slot is paired
 * with a popStack before the method returns.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

final class CompositeElement extends BaseField implements FieldProvider, ItemProvider
{
	/**
	 * Field layout of this composite. It comes from the schema's composite for kind 1, otherwise
	 * from the restrictions' element target. writeExternal does not store it, so attach sets it
	 * again after reading back.
	 */
	private CompositeDefinition definition;
	/**
	 * One slot per definition field. A slot stays null until getElementAt creates the child or
	 * parsing fills it. A null slot counts as empty, and checkRulesWith renders it from a
	 * temporary element when needed.
	 */
	BaseField children[];
	/**
	 * Encoding index received from the parent. mapCode turns it into this composite's own slot,
	 * and applyRuleTo checks the encoding flag on it before reporting unread data.
	 */
	private int position2;
	/**
	 * Writer slot of this composite. Every child built here receives it as the parent index, and
	 * it is entered around both reading and writing.
	 */
	private int encodingIndex;
	/**
	 * Cleared by clearPending and setChildEncoding whenever the children change.
	 */
	private String cachedValue;
	/**
	 * Text built by the first appendEncoded call and replayed by later calls; clearPending(true)
	 * drops it.
	 */
	private StringBuffer pathCache;
	/**
	 * Maps a target field index to the index of the type-code-11 field that depends on it. It
	 * stays null when the definition has no such field.
	 */
	private HashMap selectorIndexes;
	protected BitWriter encoder;
	
	/**
	 * Builds a composite with every child slot null. The scan links each type-code-11 field to its
	 * target. For field 2 pointing at field 0, the map gets 0→2 and field 0 is marked indexed, so
	 * later changes to it reach updateRange. The dependent field is also marked cached only when
	 * its target lies after it, as with field 1 pointing at field 3.
	 */
	CompositeElement(SegmentDef segment, FieldDef schema, BitWriter encoder, int index,
		AbstractMessageElement parent, int paramIndex, ResolvedReference restrictions)
	{
		super(parent, paramIndex, schema, restrictions);
		this.encoder = encoder;
		definition = getDefinition();
		children = new BaseField[definition.getFieldCount()];
		position2 = index;
		// The child slot is derived from the parent's index and the definition size; children
		// receive encodingIndex, not position2.
		encodingIndex = encoder.mapCode(position2, definition.getSize());
		cachedValue = null;
		selectorIndexes = null;
		
		/* Scan the children looking for special types */
		if (definition.hasSpecialField())
		{
			for (int i = 0; i < definition.getFieldCount(); i++)
				if (11 == definition.getField(i).typeCode)
				{
					if (selectorIndexes == null)
						selectorIndexes = new HashMap();
					int b = definition.getField(i).scaleInfo.getElementTarget();

					selectorIndexes.put(new Integer(b), new Integer(i));

					definition.getField(b).markIndexed();
					// The target comes after this field
					if (b > i)
						definition.getField(i).markCached();
				}
			}
	}
	
	/**
	 * No-argument form used when the object is read back through readExternal. definition and
	 * encoder stay unset until attach runs.
	 */
	public CompositeElement()
	{
	}
	
	/**
	 * Children and nested composites take their writer from here when re-attached, so one writer
	 * is passed down the tree.
	 */
	final BitWriter getSeparators()
	{
		return encoder;
	}
	
	/**
	 * Decides whether field i must be written or validated even when empty. For a repeatable field
	 * with a second segment definition present, the answer comes from that definition's
	 * readRequired at this element's index list. Otherwise it comes from the field definition's
	 * own required flag.
	 */
	private final boolean isIncluded(int i)
	{
		boolean flag = false;
		if (definition.getField(i).repeatable)
		{
			if (children[i] != null)
				children[i].isRequired();

			if (segment.getSegmentDef2() == null)
				flag = definition.getField(i).isRequired();
			else
				flag = segment.getSegmentDef2().definition.readRequired(getInstValues().indexList, i, 0);
		}
		else
		{
			flag = definition.getField(i).isRequired();
		}
		return flag;
	}
	
	/**
	 * Called only when fixedRate is set, to find trailing fields that hold text. A created
	 * repeatable child is judged by its stored value; otherwise by the second segment definition's
	 * string at this index list, falling back to the field format. Non-repeatable fields are
	 * judged only by their format.
	 */
	private final boolean hasNonEmptyValue(int i)
	{
		boolean flag = false;
		if (definition.getField(i).repeatable)
		{
			if (children[i] != null)
				flag = (children[i].getStoredValue().length() != 0);
			else if (segment.getSegmentDef2() != null)
				flag = (segment.getSegmentDef2().definition.readString(getInstValues().indexList, i, 0).length() != 0);
			else
				flag = (definition.getField(i).getFormat().length() != 0);
		}
		else
		{
			flag = (definition.getField(i).getFormat().length() != 0);
		}
		return flag;
	}

	/**
	 * A single-field composite acts as that field, so the text goes straight to child 0; with more
	 * fields the text is parsed as composite text. updateRange then lets the owner react if this
	 * composite is an indexed target.
	 */
	public final void setValue(String value)
	{
		if (definition.getFieldCount() == 1)
			getElementAt(0).setValue(value);
		else
    		setEncodedValue(value);

		updateRange(-1, -1, false);
	}

	/**
	 * Only a single-field composite can take bytes, and it does so by handing them to its one
	 * child.
	 */
	public final void setValue(byte[] value)
	{
		if (definition.getFieldCount() == 1)
			getElementAt(0).setValue(value);
		else
			throw new IllegalOperationException("setValue(byte[]) can only be called on primitive binary fields");
	}

	/**
	 * Mirrors setValue: a single-field composite reports its child's value, and other composites
	 * render their children back to text.
	 */
	public final String getValue()
	{
		if (definition.getFieldCount() == 1)
			return getElementAt(0).getValue();
		else
			return getEncodedValue();
	}

	/**
	 * Renders into a fresh writer built for the segment's context, with ignoreNull set to true.
	 * The buffer stays empty when checkRulesWith decides nothing needs writing. With simple set,
	 * templates and the defaults of missing children are skipped.
	 */
	final StringBuffer renderValue(boolean simple)
	{
		BitWriter pThisEncoder = createWriter(segment.getContext2());
		pThisEncoder.resetOutput();
		checkRulesWith(true, pThisEncoder, simple, null);
		return pThisEncoder.getOutputBuffer();
	}
	
	public final StringBuffer encodeBuffer()
	{
		return renderValue(false);
	}
	
	/**
	 * Single-field composites take the child's label. Others use the simple rendering, so
	 * uncreated children add no defaults or templates.
	 */
	final String getLabel()
	{
		String label = null;
		if (definition.getFieldCount() == 1)
			label = ((AbstractMessageElement)getElementAt(0)).getLabel();
		else
			label = renderValue(true).toString();
		return label;
	}
	
	/**
	 * Writes this composite into separators and returns false only on early exits that write
	 * nothing. The last child written, countIndex, is the last field when output is forced.
	 * Otherwise it is the last child holding data, or, if none holds data, the last required
	 * field. Missing children are rendered from temporary elements that are never stored, so
	 * rendering does not fill children.
	 */
	final boolean checkRulesWith(boolean ignoreNull, BitWriter separators, boolean simpleCheck, int indexes[])
	{
		boolean majorFlag;
		majorFlag = false;
		boolean minorFlag;
		boolean fixedRate;
		int countIndex;
		int childIndex;
		int startIndex;
		/* If the composite is null, output the null character */
		if (isNull() && separators.isOpen(2))
		{
			// A null composite is written as the text of writer slot 2 alone, with no children or
			// separators, provided that slot is open.
			separators.appendText(separators.getSlotText(2));
			return true;
		}

		// When minorFlag is true, every field up to the last is written. It is also forced on when
		// the writer cannot end a tag early and nulls are not ignored, or when the writer asks for
		// full output.
		minorFlag = definition.isEnabled();

		if (!separators.canEndTag() && !ignoreNull || separators.isFullOutput())
			minorFlag = true;

		fixedRate = getSchema().file.owner.isFlagOne();

		// An optional empty composite writes nothing unless fixedRate or forced output applies.
		if (!fixedRate && !isRequired() && isEmpty() && minorFlag == false)
			return false;

		startIndex = -1;
		countIndex = -1;
		if (!minorFlag)
		{
			// Find the last non-empty element
			for (childIndex = -1 + definition.getFieldCount(); childIndex >= 0; childIndex--)
			{
				// Scanning down from the last field. Take four fields where field 3 is required
				// and empty and field 1 holds data: step 3 sets countIndex to 3, then step 1
				// overwrites both indexes with 1, so output stops at field 1. With no data
				// anywhere, countIndex stays 3 and startIndex stays -1.
				if ((null != children[childIndex] && ! children[childIndex].isEmpty()) ||
					(fixedRate && hasNonEmptyValue(childIndex)))
				{
					countIndex = startIndex = childIndex;
					break;
				}
				if (-1 == countIndex && isIncluded(childIndex))
					countIndex = childIndex;
			} /* for */
		}
		else
		{
			countIndex = startIndex = -1 + definition.getFieldCount();
		} /* if */
		// No child holds data, so only a template or required empty fields can still produce
		// output.
		if (-1 == startIndex)
		{
			String templateValue;
			/* Dont write anything if not needed */
			if (simpleCheck)
				return false;

			templateValue = "";
			int index = 0;
			SegmentDef segDef = segment.getContext2();

			/* If a template is available, use it now */
			if (null == segDef)
				return false;

			// index counts the imports skipped before the first one that matches this element. The
			// template chosen is the one at that same position in the segment context's template
			// list, when the list is long enough.
			for (int i = 0; i < getSchema().file.importCount; i++)
			{
				if (!getSchema().file.imports[i].matches(this))
				{
					index++;
					continue;
				}

				/* Found something interesting - see if there is a template for it */
				if (index < segDef.templates.size())
					templateValue = ((String)segDef.templates.get(index));
				break;
			} /* for */

			/* Nothing to output without a template or a required child */
			if (templateValue.length() == 0 && -1 == countIndex)
				return false;

			// A template replaces the children entirely. countIndex is reset so the child loop is
			// skipped, but the slot entered here is still popped at the end.
			if (0 != templateValue.length())
			{
				/* Output the template and mark as having output a value */
				separators.setSuspended(true);
				separators.enter(encodingIndex,definition.getDescription(),definition.isEnabled());
				separators.pushSeparator(16);
				separators.appendText(separators.expandSeparators(templateValue));
				countIndex = -1;
			} /* if */
		} /* if */
		// Entered whenever countIndex is set. Together with the template branch, this covers every
		// path that reaches the closing code-64 push and popStack, so enter and popStack stay
		// paired. When the file is not enabled, one separator is still pushed for each field after
		// countIndex.
		if (-1 != countIndex)
		{
			// prevSuspended keeps the writer's earlier state, so that each child is suspended only
			// when it is required and the writer was already suspended.
			boolean prevSuspended = separators.setSuspended(true);
			separators.enter(encodingIndex,definition.getDescription(),definition.isEnabled());
			// majorFlag makes missing optional children render their defaults, under the same
			// writer condition that forced minorFlag.
			majorFlag = !separators.canEndTag() || separators.isFullOutput();
			separators.pushSeparator(16);

			// From here on, minorFlag is the preserveContent value given to the last written child
			// only; earlier children get false.
			minorFlag = !minorFlag || ignoreNull;

			String templateValue = null;
			boolean preserveContent = false;
			// With metadata present, templateValue becomes the tag written before derived fields.
			// It is the writer slot text named by the buffer size, or the definition's own
			// metadata when the size is 17.
			if (definition.isMetadataPresent())
			{
				if (definition.getBufferSize() != 17)
					templateValue = separators.getSlotText(definition.getBufferSize());
				else
					templateValue = definition.getMetadata();
			}
			boolean printed = true;

			for (int j = 0; j <= countIndex; j++)
			{
				// Separator code 112 goes between items. It is left out right after a derived slot
				// that was skipped, so skipped slots add no separator.
				if (printed && j != 0)
					separators.pushSeparator(112);

				if (j == countIndex)
					preserveContent = minorFlag;
				FieldDef fieldDef = definition.getField(j);

				if (definition.isMetadataPresent()
						&& fieldDef.isDerived()) {
					// An empty derived slot is still tagged when a later derived slot holds data
					// before any non-derived field is reached. With fields 2 and 3 derived and
					// field 4 not derived, an empty field 2 is tagged if field 3 has data, but
					// skipped if only field 4 has data.
					if (null == children[j] || children[j].isEmpty()) {
						int k;
						int lastIndex;

						// Search through following items to see if this one is needed
						lastIndex = 1;
						for (k = j + 1; k <= countIndex; k++)
						{
							if (!definition.getField(k).isDerived())
							{
								lastIndex = 0;
								break;
							}
							if (children[k] != null && !children[k].isEmpty())
								break;
						}
						if (k > countIndex)
							lastIndex = 0;

						/* No following slot needs it, so skip it */
						if (lastIndex == 0)
						{
							printed = false;
							continue;
						}
					}

					/* Write the metadata tag */
					separators.appendText(templateValue);
					printed = true;

					/* Nothing more to write for an empty slot */
					if (null == children[j] || children[j].isEmpty())
						continue;
				} /* if */
				else
					printed = true;

				boolean inc = isIncluded(j);
				// Children are suspended only if they are required and the writer was suspended
				// when this composite began.
				separators.setSuspended(inc && prevSuspended);
				if (children[j] != null)
				{
					children[j].checkRulesWith(preserveContent, separators, simpleCheck, indexes);
				}
				else if ((fixedRate || inc || majorFlag) && ! simpleCheck)
				{
					// An absent child is rendered from a temporary element that is not stored in
					// children. This happens when fixedRate, the field's requirement or majorFlag
					// asks for it; simple checks skip it.
					switch (fieldDef.kind)
					{
					case 0:
						if (fieldDef.isCustom())
							createChild(j).checkRulesWith(preserveContent, separators, false, indexes);
				        else
							new TextElement(segment.getContext2(), fieldDef, encodingIndex,
							                this, j, null).checkRulesWith(preserveContent, separators,
								                                          false, indexes);
				        break;

					case 1:
						new CompositeElement(segment.getContext2(), fieldDef, separators,
						                     encodingIndex, this, j, null).checkRulesWith(preserveContent,
							                                                               separators,
							                                                               false,
							                                                               indexes);
				        break;
					}
				} /* if*/
			}

			/* If the file type is not reduced format, output any extra fields */
			if (!getSchema().file.enabled)
for (childIndex = 1 + countIndex; childIndex < definition.getFieldCount(); childIndex++)
					separators.pushSeparator(112);
		} /* if */
		/* Pop the last separator */
		separators.pushSeparator(64);

		/* Pop the composite's slot */
		separators.popStack();
		return true;
	}
	
	/**
	 * Replaces the content with value parsed from scratch and returns the text the parser left
	 * unread. All children are dropped first, so null or empty input leaves an empty composite and
	 * is returned unchanged. The writer is reset and given the segment's separators, and its stack
	 * is restored after parsing.
	 */
	public final String setEncodedValue(String value)
	{
		String remainder;
		clearPending(true);
		setEmpty();
		if (value != null && value.length() != 0)
		{
			encoder.beginEncoding(true, true);
			SegmentDef rules = segment.getContext2();
			if (rules != null)
				attach(encoder, rules.separated, segment.getLayout(), position);
			else
				attach(encoder, segment.getLayout().isSeparated(),
				       segment.getLayout(), position);
			TextCursor stream = new TextCursor(value);
			// The error map is local, so parse problems found here do not reach the caller.
			applyRuleTo(stream, new ValidationErrorMap(), new Options());
			encoder.restoreStack();
			remainder = stream.getCurrent();
		}
		else
			remainder = value;
		return remainder;
	}
	
	public final String getName()
	{
		return getSchema().name;
	}
	
	/**
	 * Node type 1 marks a composite; under a parent of type 2, children are indexed with brackets
	 * in paths.
	 */
	public final int getNodeType()
	{
		return 1;
	}
	
	/**
	 * True only when child 0 exists and is null and no other created child is non-null. If child 0
	 * was never created, the result is false whatever the other children hold.
	 */
	public final boolean isNull()
	{
		boolean result = false;
		if (children[0] != null && (children[0] == null || children[0].isNull()))
		{
			result = true;
			for (int i = 1; i < definition.getFieldCount(); i++)
			{
				if (children[i] != null && !children[i].isNull())
				{
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	final StringBuffer appendPath(StringBuffer stream)
	{
		stream.append(getPath());
		return stream;
	}
	
	/**
	 * Under a type-2 parent the path gets the index in brackets: 7 gives [7], 42 gives [42] built
	 * from two digit chars, and 123 falls back to append(int). Under any other parent it gets '/'
	 * and the field name, with no slash at the start of an empty path.
	 */
	protected final boolean appendPathSegment(StringBuffer stream)
	{
		parent.appendPath(stream);
		// Use [] to index repeating groups
if (parent.getNodeType() == 2)
		{
			stream.append("[");
			if (index < 10)
				stream.append((char)('0' + index));
			else if (index < 100)
			{
				stream.append((char)('0' + index / 10));
				stream.append((char)('0' + index % 10));
			}
			else
				stream.append(index);
			stream.append("]");
		}
else
		{
			if (stream.length() > 0)
				stream.append("/");
			stream.append(getName());
		}
		return true;
	}
	
	/**
	 * After every child is dropped, child 0 is created again and nulled, which is exactly the
	 * state isNull reports as null.
	 */
	public final void setNull()
	{
		setEmpty();
		getElementAt(0).setNull();
		clearPending(true);
		updateRange(-1, -1, true);
	}
	
	/**
	 * Uncreated children count as empty, so a newly built composite is empty.
	 */
	public final boolean isEmpty()
	{
		boolean result = true;
		for (int i = 0; i < definition.getFieldCount(); i++)
		{
			if (children[i] != null && !children[i].isEmpty())
			{
				result = false;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Drops every child; later getElementAt calls rebuild them from the definition.
	 */
	public final void setEmpty()
	{
		for (int i = 0; i < definition.getFieldCount(); i++)
		{
			if (children[i] != null)
				children[i] = null;
		}
		clearPending(true);
		updateRange(-1, -1, true);
	}
	
	public final boolean isPresent()
	{
		return !isEmpty();
	}
	
	/**
	 * Builds a composite with the same parent, index and writer, and a new ResolvedReference built
	 * from the current restrictions. Each created child is re-attached under the new composite,
	 * and uncreated slots stay null.
	 */
	public final MessageElement Clone()
	{
		ResolvedReference known = getRestrictions();
		if (known != null)
			known = new ResolvedReference(known);
		CompositeElement newComposite = new CompositeElement(segment.getContext2(), getSchema(),
				                                             encoder, position2, parent, index,
				                                            known);

		for (int i = 0; i < definition.getFieldCount(); i++)
		{
			if (children[i] != null)
				newComposite.children[i] = (BaseField)children[i].attach(newComposite);
		}

		return newComposite;
	}
	
	/**
	 * Differs from Clone in taking the new parent and that parent's writer, so the copy and its
	 * children encode through the new tree.
	 */
	final AbstractMessageElement attach(AbstractMessageElement newParent)
	{
		ResolvedReference known = getRestrictions();
		if (known != null)
			known = new ResolvedReference(known);
		CompositeElement newComposite = new CompositeElement(segment.getContext2(), getSchema(),
				                                             newParent.getSeparators(),
				                                             position2, newParent, index, known);

		for (int i = 0; i < definition.getFieldCount(); i++)
		{
			if (children[i] != null)
				newComposite.children[i] = (BaseField)children[i].attach(newComposite);
		}

		return newComposite;
	}
	
	/**
	 * Validates against a fresh writer for the segment context. delayed becomes deepValidation,
	 * which lets errors with code 2 be reported. bAttach is true only when the parent is not a
	 * composite.
	 */
	public final ValidationErrorCollection collectValidation(boolean delayed)
	{
		BitWriter pThisEncoder = createWriter(segment.getContext2());

		ValidationErrorCollection allErrors = new ValidationErrorCollection();

		validateInto(pThisEncoder, allErrors, delayed, !isComposite());
		return allErrors;
	}
	
	public final ValidationErrorCollection validateWithErrorsOnly()
	{
		return collectValidation(false);
	}
	
	public final ValidationErrorCollection validate()
	{
		return collectValidation(true);
	}
	
	/**
	 * Checks the children first, then the required and length rules on the rendered text, then
	 * hidden use, and finally the segment or definition rules. For each error the writer's error
	 * code decides the outcome: 0 always adds it, 2 adds it only when deepValidation is true, and
	 * any other code drops it.
	 */
	final void validateInto(BitWriter tokens, ValidationErrorCollection allErrors,
		boolean deepValidation, boolean bAttach)
	{
		StringBuffer renderedValue = null;

		// Nothing to validate for a null composite
		if (isNull())
			return;

		/* Validate the children */
		for (int i = 0; i < definition.getFieldCount(); i++)
		{
			if (children[i] != null)
			{
				/* If the child is included or not empty, validate it */
				if (isIncluded(i) || !children[i].isEmpty())
					children[i].validateInto(tokens, allErrors, deepValidation, bAttach);
			}
			else if (isIncluded(i))
			{
				// Required fields that were never created are checked through temporary elements,
				// so validation does not fill children.
				FieldDef f = definition.getField(i);
				switch (f.kind)
				{
				case 0:
					if (f.isCustom())
						createChild(i).validateInto(tokens, allErrors, deepValidation, bAttach);
				else
						new TextElement(segment.getContext2(), f, encodingIndex, this,
						                i, null).validateInto(tokens, allErrors, deepValidation, bAttach);
				break;
				case 1:
					new CompositeElement(segment.getContext2(), f, encoder, encodingIndex,
					                     this, i, null).validateInto(tokens, allErrors, deepValidation, bAttach);
				break;
				} //switch
			} //else if
		} //for

		// Check the required and length constraints
		if (isRequired() || 0 != getMinItems() || 0 != getMaxItems())
		{
			// The rendered length is compared with the min and max items. The max check runs only
			// when the max is above 0, and a too-short value is reported ahead of a too-long one.
			int requiredErrorCode;
			tokens.resetOutput();
			checkRulesWith(true, tokens, false, null);
			renderedValue = tokens.getOutputBuffer();

			if ((renderedValue.length() == 0) && isRequired())
			{
				requiredErrorCode = tokens.getErrorCode(ErrorCodes.ReqdFieldMissingError);

				if (0 == requiredErrorCode || 2 == requiredErrorCode && deepValidation != false)
					allErrors.add(new ValidationError(getPath(), "Required field missing",
						ErrorCodes.ReqdFieldMissingError, segment.getSegmentNumber(),
						getNumericalPath(), requiredErrorCode));
			}
			else
			{
// When the file is not enabled, separators are left out of the length, which becomes the sum of
// each child's own text. Children of 2 and 1 characters give 3 rather than the 4 of a rendering
// that holds one separator.
int nLen = renderedValue.length();
if (! getSchema().file.enabled)
				{
					int i;
					// The writer is passed to field rendering only if it is complete and the
					// segment's file is the layout's own schema; otherwise null is passed.
					BitWriter pThisEncoder = (!tokens.isIncomplete() && !attach(getSegmentDef(), segment.getLayout())
						? tokens : null);
					/* Calculate the actual length of the buffer */
					nLen = 0;
					for (i = 0; i < definition.getFieldCount(); i++)
					{
						MessageElement pItem = getElementAt(i);
						if (0 == definition.getField(i).kind)
nLen += ((AbstractField)pItem).buildPath(false, pThisEncoder).length();
else
nLen += ((AbstractMessageElement)pItem).encodeBuffer().length();
					}
				}
				if (nLen < getMinItems())
				{
					requiredErrorCode = tokens.getErrorCode(ErrorCodes.FieldTooShortError);

					if (0 == requiredErrorCode ||
						2 == requiredErrorCode && deepValidation != false)
						allErrors.add(new ValidationError(getPath(), "Field too short: " + nLen +
							" < " + getMinItems(), ErrorCodes.FieldTooShortError,
							segment.getSegmentNumber(), getNumericalPath(), requiredErrorCode));
				}
else if (getMaxItems() > 0 && nLen > getMaxItems())
				{
					requiredErrorCode = tokens.getErrorCode(ErrorCodes.FieldTooLongError);

					if (0 == requiredErrorCode ||
						2 == requiredErrorCode && deepValidation != false)
						allErrors.add(new ValidationError(getPath(), "Field too long: " + nLen
							+ " > " + getMaxItems(), ErrorCodes.FieldTooLongError,
							segment.getSegmentNumber(), getNumericalPath(), requiredErrorCode));
				}
			}
		}

		/* Render the value if not done yet */
if (null == renderedValue)
		{
			tokens.resetOutput();
			checkRulesWith(true, tokens, false, null);
			renderedValue = tokens.getOutputBuffer();
		}
		if (renderedValue.length() > 0 && isHidden())
		{
			int hiddenErrorCode = tokens.getErrorCode(ErrorCodes.HiddenFieldUsedError);
			if (0 == hiddenErrorCode || (2 == hiddenErrorCode && deepValidation != false))
				allErrors.add(new ValidationError(getPath(), "Hidden field used",
					ErrorCodes.HiddenFieldUsedError, segment.getSegmentNumber(),
					getNumericalPath(), hiddenErrorCode));
		}

		// Segment rules run only when the rule tree has a child for every entry in this element's
		// index list. If segment rules exist but one entry is missing, neither rule set runs,
		// because the definition extension is used only when there are no segment rules at all.
		if (null != segment.getSegmentDef2() &&
			null != segment.getSegmentDef2().getRules())
		{
			// Validate rules
			boolean needRuleCheck = true;
			int i;
			IntList index = getInstValues().indexList;
			for (i = 0; i < index.size(); i++)
				if (null == segment.getSegmentDef2().getRules().getChild(index.item(i)))
				{
					needRuleCheck = false;
					break;
				}
			if (i == index.size() && needRuleCheck != false)
				segment.getSegmentDef2().getRules().countFailures(definition.getFields(), this,
				                                                  children, tokens, allErrors, deepValidation);
		}
		else if (definition.getExtension() != null)
			definition.getExtension().countFailures(definition.getFields(), this, children,
			                                        tokens, allErrors, deepValidation);

		return;
	}
	
	public final int getElementCount()
	{
		return definition.getFieldCount();
	}
	
	/**
	 * Out-of-range indexes, such as -1 or the field count, return this composite instead of
	 * failing. A missing child is built and stored: kind 0 uses createChild for custom fields and
	 * a TextElement otherwise, and kind 1 builds a nested composite that shares this writer.
	 */
	public final MessageElement getElementAt(int elementIndex)
	{
		if (elementIndex < 0 || elementIndex >= definition.getFieldCount())
			return this;

		FieldDef f = definition.getField(elementIndex);

		/* If the element has not yet been created, do so now */
		if (children[elementIndex] == null)
		{
			BaseField newChild = null;
			switch (f.kind)
			{
			case 0:
				if (f.isCustom())
					newChild = createChild(elementIndex);
				else
					newChild = new TextElement(segment.getContext2(), f, encodingIndex, this,
					                           elementIndex, null);
				break;

			case 1:
			{
					newChild = new CompositeElement(segment.getContext2(), f, encoder, encodingIndex,
					                                this, elementIndex, null);
			}
			break;
			}
			children[elementIndex] = newChild;
		}
		else
		{
			// An existing type-11 child is rebuilt when its restrictions no longer match the
			// current value of its target field, so its element type follows a changed target.
			if (11 == f.typeCode)
			{
				ResolvedReference known = children[elementIndex].getRestrictions();
				if (known.isDifferentName(children[known.getLookupTable().getElementTarget()].getValue()))
				{
					children[elementIndex] = null;
					children[elementIndex] = createChild(elementIndex);
					setChildEncoding(true);
				}
			}
		}
		return children[elementIndex];
	}
	
	/**
	 * Resolves a path split at the first '.' or '/'. For 'A/B.C', field A is looked up
	 * case-insensitively and 'B.C' is handed to it. '(parent)' climbs to the parent, and an
	 * unknown name throws BadParameterException.
	 */
	public final MessageElement getElementAt(String path)
	{
		String rest;
		String field;
		int i;
		rest = "";
		i = StringUtils.findFirstOf(path, "./");
		if (i == -1)
			field = path;
else
		{
			field = path.substring(0, i);
			rest = path.substring(i + 1);
		}
		if (parent != null && field.equalsIgnoreCase("(parent)"))
		{
			MessageElement ret;
			if (rest.length() > 0)
				ret = parent.getElementAt(rest);
			else
				ret = parent;
			return ret;
		}
		for (i = 0; i < definition.getFieldCount(); i++)
		{
			if (field.equalsIgnoreCase(definition.getField(i).name))
			{
				if (rest.equals(""))
					return getElementAt(i);
else
					return getElementAt(i).getElementAt(rest);
			}
		}
		throw new BadParameterException("Child " + field + " was not found in composite " +
		                                definition.getName2());
	} /* fn */
	
	/**
	 * Splits the path the same way but collects matches into a list. '*' takes all created
	 * children, and a named field that was never created yields an empty list. A further path is
	 * followed only into children that hold data or are required.
	 */
	public final ElementCollection getElementCollection(String path)
	{
		String rest;
		String name;
		int i;
		rest = "";
		i = StringUtils.findFirstOf(path, "./");
		if (i == -1)
			name = path;
else
		{
			name = path.substring(0, i);
			rest = path.substring(i + 1);
		}
		ElementCollection list = new ElementCollection();
		if (name.equals("*"))
		{
			for (i = 0; i < definition.getFieldCount(); i++)
			{
				if (children[i] != null)
				{
					if (rest.equals(""))
list.add(getElementAt(i));
else if (!getElementAt(i).isEmpty() || isIncluded(i))
list.addAll(getElementAt(i).getElementCollection(rest));
				}
			}
return list;
		}
		for (i = 0; i < definition.getFieldCount(); i++)
		{
			if (name.equalsIgnoreCase(definition.getField(i).name))
			{
				if (children[i] != null)
				{
					if (rest.equals(""))
list.add(getElementAt(i));
else if (!getElementAt(i).isEmpty() || isIncluded(i))
list.addAll(getElementAt(i).getElementCollection(rest));
				}
return list;
			}
		}
		throw new BadParameterException("Child " + name + " not found in composite " +
		                                definition.getName2());
	}
	
	/**
	 * Built once and kept in the field data returned by getFieldData. Repeatable fields and
	 * non-composite kinds get their own MetaData, with repeats fixed at 1. A non-repeatable kind-1
	 * field reuses the schema's MetaData object.
	 */
	public final MetaData getMetaData()
	{
		FieldBase$FieldData shared = getFieldData();
		if (null == shared.meta)
		{
			MetaData source = getSchema().getMetaData();
			if (getSchema().repeatable || 1 != getSchema().kind)
			{
				shared.meta = new MetaData();

				/* Duplicate the MetaData details */
				shared.meta.type = source.type;
				shared.meta.name = getSchema().name;
				shared.meta.numChildren = definition.getFieldCount();
				shared.meta.minLength = getMinItems();
				shared.meta.maxLength = getMaxItems();
				shared.meta.minRepeat = 1;
				shared.meta.maxRepeat = 1;
				shared.meta.required = isRequired();
				shared.meta.hidden = isHidden();
				shared.meta.choiceGroup = false;
				shared.meta.dataType = source.dataType;
				if (0 == getSchema().kind)
				{
					/* Binding */
					FieldAdapter binding = ((FieldAdapter)source.pMetaElement).copy();
					binding.setVariableInfo(getRestrictions());
					shared.meta.pMetaElement = binding;
				}
				else
				{
					// The index path is walked from the segment's metadata through nested
					// composites, and the last one found becomes pMetaElement. If a lookup throws
					// BadParameterException or IllegalOperationException, pMetaElement is left
					// unset.
					IntList array = getIndexes();
					MVSegment segDef = (MVSegment) segment.getMetaData().pMetaElement;
					MVComposite composite = null;
					try
					{
						int c = array.size();
						for (int i = 0; i < c; i++)
						{
							if (null == composite)
								composite = segDef.getField(array.item(i)).getComposite();
else
								composite = composite.getField(array.item(i)).getComposite();
							if (i == (c - 1))
								shared.meta.pMetaElement = composite;
						}
					}
					catch (BadParameterException e)
					{
						// Ignore
					}
					catch (IllegalOperationException e)
					{
						// Ignore
					}
				}
			}
else
			shared.meta = source;
		} /* if */
		return shared.meta;
	} /* fn */
	
	/**
	 * Composites do not repeat, so every repeat operation here throws.
	 */
	public final void removeElementAt(int index)
	{
		throw new IllegalOperationException("removeElementAt() can only be called on repeating items");
	}
	
	public final void removeAllElements()
	{
		throw new IllegalOperationException("removeAllElements() can only be called on repeating items");
	}
	
	public final MessageElement appendElement(String value)
	{
		throw new IllegalOperationException("appendElement() can only be called on repeating items");
	}
	
	public final MessageElement appendElement()
	{
		throw new IllegalOperationException("appendElement() can only be called on repeating items");
	}
	
	public final MessageElement getParent()
	{
		return parent;
	}
	
	/**
	 * Always throws for a composite.
	 */
	final boolean unsupportedSet(SegmentElement holder, int structNum)
	{
		throw new IllegalOperationException("Internal error");
	}
	
	final boolean matchesIndexes(IntList indexes, int startIndex)
	{
		throw new IllegalOperationException("Internal error");
	}
	
	/**
	 * A field can take an index only when its maximum repeat is not exactly 1.
	 */
	final boolean hasIndex(int i)
	{
		return definition.getField(i).maxRepeat != 1;
	}
	
	/**
	 * Parses data into the children in field order and returns whether any content was read. The
	 * writer cuts each field's text from data, and the child parses it from its own cursor.
	 * Reading stops after the last field, when data runs out, or when the writer sees the end of
	 * this composite next.
	 */
	final boolean applyRuleTo(ParseInput data, ValidationErrorMap collector,
		Options parseFlags)
	{
		boolean anythingRead;
		boolean[] comp = new boolean[1];
		anythingRead = false;
		boolean majorFlag = true;
		boolean moreData;
		Options flags2;
		int childIndex;
		String endingText;
		encoder.enter(encodingIndex, definition.getDescription(), definition.isEnabled());
		// discardFinal holds whether the writer can end a tag early; when it does, the rest of
		// each slot is read and any leftovers are reported.
		boolean discardFinal = encoder.canEndTag();
		String endText;
		endText = encoder.currentText();
		moreData = getSchema().file.extended;
		int levelCount = 1;

		/* Extra level for separators, if on stack */
		if (segment.getLayout().hasSuffix())
			levelCount++;

		/* Extra level for metadata, if on stack */
		String metaTag = null;
		// Metadata adds a second writer level, which is popped together with the composite's own
		// level at the end.
		if (definition.isMetadataPresent())
		{
			encoder.enter(definition.getBufferSize(),
				definition.getMetadata(), definition.isEnabled());
			levelCount++;
			/* Record the metadata tag for later */
			if (definition.getBufferSize() != 17)
				metaTag = encoder.getSlotText(definition.getBufferSize());
			else
				metaTag = definition.getMetadata();
		}
		flags2 = new Options();
		int[] lastStage = new int[1];
		for (int i = 0; i < definition.getFieldCount() && !data.isDone(); i++)
		{
			// Under metadata, a derived field is read only when its tag starts the remaining data,
			// and finding the tag counts as reading.
			FieldDef fieldDef = definition.getField(i);
			// Check for derived metadata slot
			if (definition.isMetadataPresent() && fieldDef.isDerived())
			{
				// If we have metadata, it must be present for this value
				if (!data.startsWith(metaTag))
				{
					/* No metadata = no data */
					continue;
				}
				else
					anythingRead = true;
			} /* if */
			String endLoopText = null;

			/* Custom elements are read through their own separators */
			if (fieldDef.isCustom())
			{
				validateElement(data, collector, i, moreData, comp);
			}
			else
			{
				boolean manualParse = false;
				switch (fieldDef.kind)
				{
				// Nested composites with no encoding flag and no max length parse straight from
				// data, and with a max length they get at most that much text. When the flag is
				// set they get text cut with no length limit.
				case 1:
					// Undefined length, delimit before parsing
					if (!encoder.hasEncodingFlag(encodingIndex))
					{
						if (0 == fieldDef.getMaxLength())
						{
							AbstractMessageElement child = (AbstractMessageElement) getElementAt(i);
							comp[0] = child.applyRuleTo(data, collector, flags2);
							manualParse = true;
							break;
						} /* if */
						endLoopText = encoder.matchOutput(data, fieldDef.getMaxLength(), false, false, null, null);
						break;
					}
					endLoopText = encoder.matchOutput(data, 0, false, false, null, null);
					break;

				default:
					// The field takes a counted number of characters. The count is countOf applied
					// to the value of the last earlier created field whose name equals this
					// field's count field name. With a count of 0, nothing is read and the slot
					// stays unset.
					if (fieldDef.typeCode == 5)
					{
						int repeatCount = 0;
						for (int j = 0; j < i; j++)
						{
							FieldDef definition = this.definition.getField(j);
							if (definition.name.equalsIgnoreCase(fieldDef.getCountFieldName())
							&& children[j] != null)
								repeatCount = countOf(children[j].getValue());
						} /* for */
						if (repeatCount > 0)
							endLoopText = data.getTextFor(repeatCount);
					} /* if */
					else if (!encoder.hasEncodingFlag(encodingIndex))
					{
						endLoopText = encoder.matchOutput(data, fieldDef.getMaxLength(), true, moreData, null, null);
					}
					else
						endLoopText = encoder.matchOutput(data, 0, true, moreData, null, null);
				} /* switch */
				// A child is created only when text was found, so absent fields keep null slots.
				if (!manualParse)
				{
					if (endLoopText != null && endLoopText.length() > 0)
					{
						/* There is data present */
						AbstractMessageElement child = (AbstractMessageElement) getElementAt(i);
						TextCursor cursor = new TextCursor(endLoopText);
						child.applyRuleTo(cursor, collector, flags2);
						comp[0] = true;
					}
else
						comp[0] = false;
				} /* if */
			} /* if */

			// Text left in this slot after the field is reported as extra data. majorFlag is never
			// cleared in this method, so error code 2 reports as well as 0.
			if (discardFinal)
			{
				/* Read whatever remains of this slot */
				endingText = encoder.matchOutput(data, 0, false, false, lastStage, null);

				/* Check for trailing data */
				if (null != endingText && endingText.length() > 0)
				{
					int extraDataErrorCode;
					extraDataErrorCode = getSeparators().getErrorCode(ErrorCodes.FieldExtraDataError);
					if (0 == extraDataErrorCode ||
						2 == extraDataErrorCode && majorFlag != false)
						collector.addError(this, new ValidationError(getPath() + "/" +
							definition.getField(i).name, "Extra data found after field: " +
							endingText, ErrorCodes.FieldExtraDataError,
							segment.getSegmentNumber(), "", extraDataErrorCode));
				} /* if */
				if (comp[0])
					anythingRead = true;

				// Squeeze in for delimited (or if separator still available)
				if (lastStage[0] == encodingIndex || (21 == lastStage[0] &&
					encoder.getConflictSlot() == encodingIndex))
				{
					// When the reader stopped on this composite's own slot, or on 21 with this
					// slot as the conflict slot, finding endText next counts as reading. With the
					// conflict slot, matchPair tests endText together with CR LF.
					if (encoder.getConflictSlot() != encodingIndex)
					{
						if (data.startsWith(endText) != false)
							anythingRead = true;
					} /* if */
					else if (data.matchPair(endText, "\r\n"))
						anythingRead = true;

					// Split the delimiter out into separate element
					if ((getSchema().file.properties[encodingIndex].getFlags() & 0x30) != 0)
						comp[0] = false;
				}
			}
			else if (comp[0])
				anythingRead = true;

			// Break on end of tag
			if (encoder.matchesNext(data))
				break;
		}

		// Report a trailing separator with no value after it
		if (!comp[0] && getSeparators().getErrorCode(ErrorCodes.UnnecessarySeparatorsFoundAtEndOfCompositeError) != 1)
collector.addError(this, new ValidationError("", "Unnecessary separators found at end of composite",
			                                     ErrorCodes.UnnecessarySeparatorsFoundAtEndOfCompositeError,
			                                     getSegmentNumber(), "", encoder.getErrorCode(ErrorCodes.UnnecessarySeparatorsFoundAtEndOfCompositeError)));

		/* Remove the composite's separators */
		if (definition.isMetadataPresent())
			encoder.popStack();
		// Pops the composite's own slot entered at the start; the metadata slot, if any, has just
		// been popped before it.
		encoder.popStack();

		// A null first child with no other content nulls the whole composite
		if (children[0] != null && children[0].isNull())
		{
			// A null first child with nothing else filled makes the whole composite null through
			// setNull, which also resets the children.
			for (childIndex = 1; childIndex < definition.getFieldCount(); childIndex++)
				if (children[childIndex] != null && !children[childIndex].isEmpty())
					break;
			if (childIndex == definition.getFieldCount())
setNull();
		}
// Unread data is an error when the composite has a max length or its incoming slot is flagged,
// unless the file is extended. Any unread text still counts as read.
if ((0 != getMaxItems()) || encoder.hasEncodingFlag(position2))
		{
			String remainder = data.getCurrent();
			if (!moreData && remainder.length() > 0)
			{
				int extraDataErrorCode;
				extraDataErrorCode = getSeparators().getErrorCode(ErrorCodes.CompositeExtraDataError);

				/* Check for extra data */
				if (0 == extraDataErrorCode ||
					(2 == extraDataErrorCode && majorFlag != false))
					collector.addError(this, new ValidationError("", "Extra data found at end of "
						+ "composite: " + remainder, ErrorCodes.CompositeExtraDataError,
						extraDataErrorCode));
			} /* if */
			if (remainder != null && remainder.length() != 0)
				anythingRead = true;
} /* if */
// If this composite is an indexed target, the owner rebuilds its dependent field now that parsing
// has changed the value.
updateRange(-1, -1, false);
		return anythingRead;
	}
	
	/**
	 * Reads one custom field by cutting its text from stream with the limits its element type
	 * needs, then letting the child parse it. comp[0] reports whether text was found. When none
	 * was, the slot is cleared again, removing the child that getElementAt created.
	 */
	private final void validateElement(ParseInput stream, ValidationErrorMap collector,
		int i, boolean moreData, boolean[] comp)
	{
		String text = "";
		FieldDef fieldDef = definition.getField(i);
		BaseField child = (BaseField) getElementAt(i);

		if ((child instanceof ArrayField) ||
			(child instanceof FormattedTextElement))
		{
			boolean forceRestore;
			forceRestore = applyChildSeparators(fieldDef, child);
			boolean dynamicArray = false;
			SegmentHeader mapPrev = null;

			// Pre-check to see if we should terminate this field when we reach
			// the delimiter
			if (child instanceof FormattedTextElement)
				mapPrev = ((FormattedTextElement)child).getFieldDescriptor();
else if (i == definition.getFieldCount() - 1 &&
				encodingIndex == ((ArrayField)child).getDelimiter().getCode() &&
				encoder.hasEncodingFlag(encodingIndex))
			{
				// For this case the composite's slot is popped during the read, so the array's
				// text is cut with no length limit. It is entered again right after, keeping the
				// stack depth that the end of applyRuleTo pops.
				dynamicArray = true;
				encoder.popStack();
			}
			if (dynamicArray || encoder.hasEncodingFlag(encodingIndex))
				text = encoder.matchOutput(stream, 0, true, false, null, mapPrev);
else
				text = encoder.matchOutput(stream, fieldDef.getMaxLength(), true,
					false, null, mapPrev);
			if (dynamicArray)
			{
				// Reset the stack to account for the extra entry
encoder.enter(encodingIndex, definition.getDescription(), definition.isEnabled());
			}
			// Undoes the stack save made by applyChildSeparators.
			if (forceRestore != false)
				encoder.restoreStack();
		}
else if (child instanceof CompositeElement)
		{
			if (!encoder.hasEncodingFlag(encodingIndex))
				text = encoder.matchOutput(stream, fieldDef.getMaxLength(), false, false, null, null);
else
				text = encoder.matchOutput(stream, 0, false, false, null, null);
		}
else if (fieldDef.typeCode == 5)
		{
			int repeatCount = 0;
			for (int j = 0; j < i; j++)
			{
				FieldDef definition = this.definition.getField(j);
				if (definition.name.equalsIgnoreCase(fieldDef.getCountFieldName())
				&& children[j] != null)
					repeatCount = countOf(children[j].getValue());
			} /* for */
			if (repeatCount > 0)
				text = stream.getTextFor(repeatCount);
		}
else if (!encoder.hasEncodingFlag(encodingIndex))
			text = encoder.matchOutput(stream, fieldDef.getMaxLength(), true, moreData, null, null);
else
			text = encoder.matchOutput(stream, 0, true, moreData, null, null);
		if (text != null && text.length() > 0)
		{
			/* There is data present */
			TextCursor cursor = new TextCursor(text);
			child.applyRuleTo(cursor, collector, new Options());
			comp[0] = true;
		}
else
		{
			children[i] = null;
			comp[0] = false;
		} /* if */
	} /* fn */
	
	/**
	 * Counting applies only to repeating items, so composites always throw.
	 */
	final int findChildIndex(String indexName, int majorIndex, boolean lookupTarget)
	{
		throw new IllegalOperationException("Cannot count composites");
	}
	
	final int countSegments(boolean lvalueCheck)
	{
		throw new IllegalOperationException("Cannot count composites");
	}
	
	final int countFields(boolean lvalueCheck)
	{
		throw new IllegalOperationException("Cannot count composites");
	}
	
	final int countRepeats(boolean lvalueCheck)
	{
		throw new IllegalOperationException("Cannot count composites");
	}
	
	/**
	 * True whenever the composite has a parent, and false only for one without a parent.
	 */
	final boolean hasRepeats()
	{
		int parentType = parent != null ? 1 : 0;
		return parentType != 0;
	}
	
	/**
	 * Swaps in a new writer and passes it down to every created child, so the tree keeps using one
	 * writer.
	 */
	final void clearSeparatorValues(BitWriter newEncoding)
	{
		encoder = newEncoding;

		// Pass the new encoder on to the children
		for (int i = 0; i < definition.getFieldCount(); i++)
		{
			if (children[i] != null)
				children[i].clearSeparatorValues(encoder);
	}
}
	
	/**
	 * Numeric path. Under a type-2 parent it adds the index in brackets, as in appendPathSegment.
	 * Otherwise it adds '.' and the 1-based position, so field index 0 gives '.1'. The cache holds
	 * the whole buffer after the first call, parent part included, and later calls append it
	 * without walking up the parents.
	 */
	final StringBuffer appendEncoded(StringBuffer stream)
	{
		int parentType;
if (pathCache == null)
		{   
			// Get the index as part of the path
			parent.appendEncoded(stream);
parentType = parent.getNodeType();
			// Use [] to index repeating rows
			if (parentType == 2)
			{
				stream.append("[");
				if (index < 10)
					stream.append((char)('0' + index));
else if (index < 100)
				{
					stream.append((char)('0' + index / 10));
					stream.append((char)('0' + index % 10));
			}
else
					stream.append(index);
				stream.append("]");
		}
else
			{
				if (stream.length() > 0)
					stream.append(".");
				stream.append(1 + index);
		} /* if */
			pathCache = new StringBuffer(stream.toString());
	}
else
			stream.append(pathCache);
		return stream;
	} /* fn */
	
	
	/**
	 * Only created children receive the context.
	 */
	final void applyRules(SegmentDef context)
	{
		// Pass the segment definition on to the children
		for (int i = 0; i < definition.getFieldCount(); i++)
		{
			if (children[i] != null)
				children[i].applyRules(context);
	}
}

	public final byte[] getBinaryValue()
	{
		throw new IllegalOperationException("getBinaryValue() can only be called on primitive binary fields");
	}

	public final int getSegmentNumber()
	{
		return segment.getSegmentNumber();
	}

	public final int getSegmentNumberInMessage()
	{
		return segment.getSegmentNumberInMessage();
	}

	/**
	 * Re-initializes created children in place, and their slots stay occupied.
	 */
	protected final void invalidateChildren()
	{
		for (int i = 0; i < definition.getFieldCount(); i++)
			if (children[i] != null)
				children[i].initialize();
	}

	/**
	  * Indicates if the child element has been created.
	  */
	final boolean getFlagAt(int index)
	{
		// index is not range-checked here.
		return children[index] != null;
	} /* fn */

/**
 * Returns null for a schema that is neither kind 1 nor type code 11.
 */
private final CompositeDefinition getDefinition() {
		CompositeDefinition composite = null;
		if (1 == getSchema().kind)
			composite = getSchema().composite;
else if (11 == getSchema().typeCode)
	{
				composite = getRestrictions().getElementTarget();
		} /* if */
		return composite;
	} /* fn */

	
/**
 * Builds, without storing, the element type that resolveChildType chooses: 0 text, 1 composite, 2
 * formatted text and 3 array. Any other type gives null.
 */
private final BaseField createChild(int index)
	{
		FieldDef fieldInfo = definition.getField(index);

		ResolvedReference[] targetHolder = new ResolvedReference[1];
		int resolvedType = resolveChildType(fieldInfo, targetHolder);
		SegmentDef seg = segment.getContext2();
		BaseField elem = null;
switch (resolvedType)
		{
		case 0x00:
			elem = new TextElement(seg, fieldInfo, encodingIndex, this,
				index, targetHolder[0]);
break;
		case 0x01:
			elem = new CompositeElement(seg, fieldInfo, encoder, encodingIndex,
				this, index, targetHolder[0]);
break;
		case 0x02:
			elem = new FormattedTextElement(seg, fieldInfo, encodingIndex,
				this, index, targetHolder[0]);
break;
		case 0x03:
			elem = new ArrayField(fieldInfo, encoder, encodingIndex,
				this, index, targetHolder[0]);
break;
		} /* switch */
		return elem;
	} /* fn */

	
/**
 * Type code 11 resolves against the current value of its target field, creating that target if
 * needed, and leaves the resolved reference in targetHolder. Code 10 means an array, and code 9
 * means formatted text unless its value map isFirst. Everything else is plain text with no
 * reference.
 */
private final int resolveChildType(FieldDef fieldInfo, ResolvedReference[] targetHolder)
	{
		int resolvedType = 0;
		int nodeType = fieldInfo.typeCode;
		if (11 == nodeType)
		{
			/* The selector's value decides the type */
			MessageElement lookupItem = getElementAt(fieldInfo.scaleInfo.getElementTarget());

			targetHolder[0] = new ResolvedReference(fieldInfo.scaleInfo);
		resolvedType = targetHolder[0].resolve(lookupItem.getValue(), fieldInfo.file);
		}
else if (10 == nodeType)
		{
			resolvedType = 0x03;
		}
else if (9 == nodeType)
		{
			/* Treat formatted text elements special */
if (! fieldInfo.valueMap.isFirst())
		{
			resolvedType = 0x02;
		} /* if */
		} /* if */
return resolvedType;
	}
	
/**
 * Finds the header whose presence marks must apply while the child is read. When there is one, the
 * writer stack is saved and true is returned, and the caller must call restoreStack afterwards.
 */
private final boolean applyChildSeparators(FieldDef fieldInfo, BaseField elem)
{
SegmentHeader mapPrev = null;
		boolean forceRestore = false;
		if (elem instanceof ArrayField)
		{
			FieldInfo pTarget = null;
			if (11 == fieldInfo.typeCode)
				pTarget = getRestrictions().getFieldRef();
			else
				pTarget = fieldInfo.compositeRef;
if (9 == pTarget.getTypeCode())
			{
				if (! pTarget.target.isFirst())
				{
					mapPrev = pTarget.target;
				} /* if */
			} /* if */
} /* if */
else if (11 == fieldInfo.typeCode)
mapPrev = getRestrictions().getElementRef();
else
			mapPrev = fieldInfo.valueMap;
if (null != mapPrev)
		{
			encoder.saveStack();
			encoder.markPresent(mapPrev.getPresent());
			forceRestore = true;
		} /* if */
return forceRestore;
	}
	
/**
 * Appends the definition's text for the named tag and returns true. It returns false and appends
 * nothing when the owner does not know the tag or the definition has no entry for it.
 */
public final boolean getUserData(String tag, StringBuffer value)
	{
		int index = getSchema().file.owner.indexOfName(tag);
		if (index == -1)
			return false;
		if (definition.getTagMap() != null &&
			definition.getTagMap().containsKey(new Integer(index)))
		{
			value.append((String)definition.getTagMap().get(new Integer(index)));
return true;
		} /* if */
		return false;
	} /* fn */
	
/**
 * Called with -1 after this composite changes, or with a child's index by that child. An indexed
 * composite passes its own index up. For an indexed child that is a target, the dependent field is
 * dropped and rebuilt from the current definition. An indexed child that is not a target passes
 * the call up, and every other call does nothing.
 */
final void updateRange(int index, int rootRelativeIndex, boolean forceUpdate)
	{
		// If this composite is itself indexed, redirect to the parent immediately
		if (getSchema().isIndexed() && index == -1)
			parent.updateRange(this.index, rootRelativeIndex, forceUpdate);
else if (index != -1 && definition.getField(index).isIndexed())
		{
			if (selectorIndexes.containsKey(new Integer(index)))
			{
				int targetIndex = (Integer)selectorIndexes.get(new Integer(index));

				// Refresh the value from any pending conversion
if (children[targetIndex] != null)
				{
					String v = children[targetIndex].getValue();
					// Drop the child so it is recreated
					children[targetIndex] = null;

					// An empty value is not set again, which leaves a newly built default child.
					if (v.length() > 0)
						// Recreate using currently valid definition
getElementAt(targetIndex).setValue(v);
			} /* if */
} /* if */
else
				parent.updateRange(this.index, rootRelativeIndex, forceUpdate);
} /* if */
	} /* fn */
	
final MessageSetDef getSegmentDef()
	{
		return getSchema().file;
	}

	/**
	 * Registers this composite before its children, so entries follow tree order with parents
	 * first.
	 */
	final void collectErrors(ValidationErrorMap collector)
	{
		collector.addEntry(this);
for (int i = 0; i < definition.getFieldCount(); i++)
			if (children[i] != null)
			  children[i].collectErrors(collector);
	}
	
/**
 * Returns the children array itself, not a copy, so writes through it change this composite.
 */
public final AbstractMessageElement[] getItems()
	{
		return children;
	} /* fn */

	public final FieldDef[] getFields()
	{
		return definition.getFields();
	} /* fn */
	
	/**
	 * Writes the fields in the order readExternal reads them. definition, encoder and the caches
	 * are not written, so attach must run after reading.
	 */
	public final void writeExternal(ObjectOutput stream)
	    throws IOException
	{
		super.writeExternal(stream);
		stream.writeObject(selectorIndexes);
		stream.writeInt(position2);
		stream.writeInt(encodingIndex);
		stream.writeInt(children.length);
		for (int i = 0; i < children.length; i++)
			stream.writeObject(children[i]);
	} /* fn */
	
	public final void readExternal(ObjectInput stream)
	    throws IOException, ClassNotFoundException
	{
	    super.readExternal(stream);
	    selectorIndexes = (HashMap)stream.readObject();
	    position2 = stream.readInt();
	    encodingIndex = stream.readInt();
	    int count = stream.readInt();
	    children = new BaseField[count];
	    for (int i = 0; i < count; i++)
	        children[i] = (BaseField)stream.readObject();
	} /* fn */

/**
	  * Attach the object's internal references and counters to the rest of the hierarchy
*/
	final void attach(PcfDocument context, FieldDef schema, AbstractMessageElement parent, int index)
	{
		// Restores the definition and writer after reading back, then attaches each created child
		// with its own field definition and index.
		super.attach(context, schema, parent, index);

		if (1 == schema.kind)
			definition = schema.composite;
else
			definition = getRestrictions().getElementTarget();

		/* The separators come from the parent object dynamically */
encoder = parent.getSeparators();

		/* Attach any children so they can resolve their own references */
for (int i = 0; i < definition.getFieldCount(); i++)
		{
			if (children[i] != null)
				children[i].attach(context, definition.getField(i), this, i);
} /* for */
} /* fn */

	/*
	 * Encoding state of the composite: its cached text is dropped when a child changes
	 * or a new value is applied; the separators of its segment are set up in the encoder.
	 */
	private final void clearPending(boolean all)
	{
		// all also drops the path cache built by appendEncoded.
		cachedValue = null;
		if (all)
			pathCache = null;
	}

	private final void setChildEncoding(boolean changed)
	{
		if (changed)
			cachedValue = null;
	}

	/**
	 * True when this composite is nested in another composite; collectValidation passes the
	 * inverse as bAttach.
	 */
	private final boolean isComposite()
	{
		return parent instanceof CompositeElement;
	}

	/**
	 * Sets up the writer with the separators of the layout's schema at index.
	 */
	private final void attach(BitWriter writer, boolean separated, Descriptor layout, int index)
	{
		setSeparatorForSegment(writer, layout.getSchema(), layout, index);
	}

	/**
	 * True when set is a different definition from the layout's schema; validateInto uses the
	 * writer only when this is false.
	 */
	private final boolean attach(MessageSetDef set, Descriptor layout)
	{
		return set != layout.getSchema();
	}
}
