/*
 * Parses and writes a segment where each value carries its field's tag as a prefix instead of a
 * position. parseSelf reads tokens until the input ends or the end of the segment matches.
 * findFieldIndex picks the field and strips its tag, and the value is stored as the field's single
 * value, or appended as a new element or qualifier when the child won't take one. The value of a
 * repeatable field is read as a count, and parseRepeats then consumes the group of following
 * fields that many times, recursing for nested repeatable fields. checkRules reverses this through
 * writeElement and writeRepeats, which share the current field position through one-element arrays
 * that the callee advances.
 */
package com.aldazo.symphonia3;

final class TaggedSegmentImpl extends AbstractSegment
{

	public TaggedSegmentImpl(ObjectSpillFile spilloverFile, SegmentDef layout, MessageItemDef context, BitWriter separators, AbstractMessageElement parent, int index, int segmentNumber, boolean allowAppending)
	{
		super(spilloverFile, layout, context, separators, parent, index, segmentNumber, allowAppending);
	}


	public TaggedSegmentImpl()
	{
	}


	public TaggedSegmentImpl(ObjectSpillFile spillFile, SegmentDef layout, Descriptor context, BitWriter separators, int offset, boolean allowAppend)
	{
		super(spillFile, layout, context, separators, offset, allowAppend);
	}

	/**
	 * Always throws IllegalOperationException; the parse in this class routes tagged values
	 * through findFieldIndex and setSingleValue instead.
	 */
	protected final void processCustomElementDuringParse(int fieldIndex, MessageElement child, String value, ValidationErrorMap errors, boolean validate)
	{
		throw new IllegalOperationException("Cannot call NCPDPSegmentImpl.processCustomElementDuringParse()");
	}

	final boolean parseSelf(ParseInput source, ValidationErrorMap errors, Options flags)
	{
		try
		{
			boolean validate = true;
			// validation is always assumed here

			boolean[] alternatives = new boolean[1];
			alternatives[0] = true;

			int[] repeatCount = new int[1];
			// alternatives and repeatCount are one-element arrays so parseSegmentHeader can hand
			// values back; repeatCount[0] later goes to parseTrailingData.
			if (!parseSegmentHeader(source, flags, repeatCount, alternatives))
			{
				return false;
			}

			boolean incrementSegCount = context.isOpen(0);
			boolean textFlag = getLayout().getFlags().textFlag;

			String sourceLocation = context.currentText();

			int field = 0;

			int[] repeatPos = new int[1];
			String[] tagText = new String[1];
			while (!source.isDone())
			{
				tagText[0] = context.matchOutput(source, 0, /*trailing delims*/true, textFlag, repeatPos, null);
				if (null != tagText[0] && 0 != tagText[0].length())
				{
					// findFieldIndex also strips the tag from tagText[0], so only the value is
					// stored and, for repeatable fields, parsed as a count.
					int fieldIndex = findFieldIndex(tagText);
					if (fieldIndex >= 0)
					{
						try
						{
							setSingleValue(fieldIndex, tagText[0]);
						}
						catch (IllegalOperationException ex)
						{
							// setSingleValue refuses children that aren't plain nodes. Element
							// type 10 then gets its value two levels down as a new qualifier, and
							// any other type gets it on a new element.
							if (10 == getLayout().get(fieldIndex).elementType)
							{
								// add as a new qualifier
								MessageElement qualifier1 = getOrCreateChild(fieldIndex).appendElement();
								MessageElement qualifier = qualifier1.appendElement();
								qualifier.setValue(tagText[0]);
							}
							else
							{
								// add as a new element
								(getOrCreateChild(fieldIndex).appendElement()).setValue(tagText[0]);
							}
						}
						if (getLayout().isRepeatable(fieldIndex))
						{
							try
							{
								// With tag "RC", the token "RC3" leaves "3", so parseRepeats reads
								// three repetitions of the fields following this one.
								int m = Integer.parseInt(tagText[0]);
								parseRepeats(source, m, textFlag, -1, fieldIndex, new int[]{0}, errors);
							}
							catch (NumberFormatException e)
							{
								// The error is recorded unless its option is 1. The parse goes on
								// with an unbounded count, which ends only when the input runs out
								// or the segment end matches.
								if (context.getErrorCode(1052) != 1)
									errors.addError(this, new ValidationError(getLayout().get(fieldIndex).name, "Specified repeat count is not a valid integer: " + tagText[0], 1052, context.getErrorCode(1052)));

								// set to "infinity"
								parseRepeats(source, Integer.MAX_VALUE, textFlag, -1, fieldIndex, new int[]{0}, errors);
							}
						}
					}
					else
					{
						// Tokens that match no tag are reported the same way (option 1 suppresses
						// the error) and then dropped.
						if (context.getErrorCode(ErrorCodes.FieldNotFoundInNVPairSegment) != 1)
							errors.addError(this, new ValidationError("", "Unable to determine field for value in tagged segment: " + tagText[0], ErrorCodes.FieldNotFoundInNVPairSegment, context.getErrorCode(ErrorCodes.FieldNotFoundInNVPairSegment)));
					}
				}
				source.startsWith(sourceLocation);
				if (context.matchesFrom(source, 1))
				{
					break;
				}
			}

			// field is never reassigned from 0 in this method, so the stack is popped after every
			// completed loop.
			if (0 == field)
			{
				context.popStack();
			}

			if (getLayout().getSubfieldCount() > 0)
			{
				if (!checkConditions(flags))
				{
					return false;
				}
			}

			parseTrailingData(source, incrementSegCount, repeatCount[0], textFlag, flags, errors, validate);

			return true;

		}
		catch (BadParameterException exc)
		{
			return false;
		}
		catch (IllegalOperationException exc)
		{
			return false;
		}
	}

	final AbstractMessageElement attach(AbstractMessageElement parent)
	{
		// Unlike NameValuePairSegmentImpl.attach, the append flag given to the copy is this
		// segment's isRequired() result.
		TaggedSegmentImpl other1 = new TaggedSegmentImpl(parent.getSpillFile(), getContext2(), getSegmentDef2(), parent.getSeparators(), parent, index, getSegmentNumber(), isRequired());

		copyElementsTo(other1);

		return other1;
	}

	public final MessageElement Clone()
	{
		TaggedSegmentImpl other1 = new TaggedSegmentImpl(getSpillFile(), getContext2(), getSegmentDef2(), getSeparators(), parent, index, getSegmentNumber(), isRequired());

		copyElementsTo(other1);

		return other1;
	}

	/**
	 * Writes tagged fields in layout order, expanding each repeatable field through writeRepeats
	 * using the count stored as its value. first is shared with writeElement so only the first
	 * written field skips its separator.
	 */
	final boolean checkRules(BitWriter ts, boolean hidden, int[] segmentIndent)
	{
		if (!beginSegment(ts, new boolean[1], new int[1], segmentIndent))
		{
			return false;
		}

		// Force separator before first field
		ts.pushSeparator(16);

		boolean[] first = new boolean[1];
		first[0] = true;
		int fieldCount = getLayout().getFieldCount();

		BaseField[] field = new BaseField[1];

		int[] fieldIndex = new int[1];
		fieldIndex[0] = 0;
		while (fieldIndex[0] < fieldCount)
		{
			field[0] = children[fieldIndex[0]];
			// writeElement may create the child, so the result is stored back into children.
			if (writeElement(fieldIndex[0], field, ts, hidden, first, segmentIndent, -1))
			{
				children[fieldIndex[0]] = field[0];
				if (getLayout().isRepeatable(fieldIndex[0]))
				{
					try
					{
						int m = Integer.parseInt(getOrCreateChild(fieldIndex[0]).getValue());
						// writeRepeats leaves fieldIndex[0] at the field that ends the group; the
						// decrement cancels the loop's increment so that field is visited next.
						writeRepeats(fieldIndex, m, ts, hidden, segmentIndent, -1);
						--fieldIndex[0];
					}
					catch (NumberFormatException e)
					{
						// not a count: no repeats to write
					}
				}
			}
			else if (getLayout().isRepeatable(fieldIndex[0]))
			{
				++fieldIndex[0];
				while (fieldIndex[0] < fieldCount && getLayout().get(fieldIndex[0]).level != 1)
				{
					++fieldIndex[0];
				}
				--fieldIndex[0];
			}
			++fieldIndex[0];
		}

		ts.handleTag(getLayout().getCloseText());

		return true;
	}

	/**
	 * Returns true only if it wrote the tag and the child's output. A missing required or
	 * repeatable child is created first; below level 1 the element at repeatIndex is used, after
	 * enough elements are appended for it to exist.
	 */
	private boolean writeElement(int index, BaseField[] child, BitWriter ts, boolean hidden, boolean[] first, int[] segmentIndent, int repeatIndex)
	{
		boolean present = getLayout().get(index).isRequired();
		if (null == child[0] && (present || getLayout().isRepeatable(index)))
		{
			if (1 != getLayout().get(index).level)
			{
				AbstractMessageElement newChild = getOrCreateChild(index);
				while (repeatIndex >= newChild.getElementCount())
				{
					newChild.appendElement();
				}
				child[0] = (BaseField) newChild.getElementAt(repeatIndex);
			}
			else
			{
				child[0] = getOrCreateChild(index);
			}
		}

		if (child[0] != null)
		{
			// An empty optional child is not written. A repeatable field with count "0" is written
			// only when a required field follows in its group, the group ending at the next
			// level-1 or repeatable field.
			if (present || !child[0].isEmpty())
			{
				if (getLayout().isRepeatable(index))
				{
					if (child[0].getValue().equals("0"))
					{
						boolean found = false;
						for (int i = index + 1; i < getLayout().getFieldCount() && getLayout().get(i).level != 1 && !getLayout().isRepeatable(i); ++i)
						{
							if (getLayout().get(i).isRequired())
							{
								found = true;
								break;
							}
						}
						if (!found)
						{
							return false;
						}
					}
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		if (!first[0])
		{
			ts.pushSeparator(112);
		}
		else
		{
			first[0] = false;
		}
		// The tag comes before the child's output, which is written with tags turned off,
		// mirroring how findFieldIndex strips the tag during parsing.
		ts.appendText(getLayout().get(index).getTag());


		child[0].checkRulesWith(false, ts, hidden, segmentIndent);
		return true;
	}

	private void writeRepeats(int[] fieldIndex, int repeats, BitWriter ts, boolean hidden, int[] segmentIndent, int repeatIndex)
	{
		// With no repeats, fieldIndex moves past the group to the next level-1 or repeatable
		// field, which the caller then visits.
		if (0 == repeats)
		{
			fieldIndex[0]++;
			while (fieldIndex[0] < getLayout().getFieldCount() && getLayout().get(fieldIndex[0]).level != 1 && !getLayout().isRepeatable(fieldIndex[0]))
			{
				fieldIndex[0]++;
			}
			return;
		}

		int maxField = getLayout().getFieldCount();
		// Each repetition r writes element r of every field in the group. The group ends at a
		// level-1 field, or, when nested (repeatIndex other than -1), also at a repeatable field.
		// maxField keeps that end, or the field count when the group runs to the last field.
		for (int r = 0; r < repeats; ++r)
		{
			int[] field = new int[1];
			field[0] = fieldIndex[0] + 1;
			while (field[0] < getLayout().getFieldCount())
			{
				if (1 == getLayout().get(field[0]).level || (-1 != repeatIndex && getLayout().isRepeatable(field[0])))
				{
					// reached end
					maxField = field[0];
					break;
				}
				AbstractMessageElement repeatField = getOrCreateChild(field[0]);
				if (-1 != repeatIndex && repeatIndex < repeatField.getElementCount())
				{
					// In a nested group each field holds one entry per outer repetition, so the
					// entry for repeatIndex is used as the list holding this group's repetitions.
					repeatField = (BaseField) repeatField.getElementAt(repeatIndex);
				}

				//See if we need to write anything
				BaseField[] childField = new BaseField[1];
				if (r < repeatField.getElementCount())
				{
					childField[0] = (BaseField) repeatField.getElementAt(r);
				}
				boolean write = (null != childField[0] || getLayout().isRepeatable(field[0]));
				if (write)
				{
					// A fresh array holding false makes every repeated element get a separator,
					// because an earlier field has always been written before them.
					writeElement(field[0], childField, ts, hidden, new boolean[]{false}, segmentIndent, r);
					if (getLayout().isRepeatable(field[0]))
					{
						try
						{
							int m = Integer.parseInt(childField[0].getValue());
							// Nested counts recurse with r as repeatIndex, and the decrement
							// undoes the following increment so the scan resumes at the field
							// where the nested group ended.
							writeRepeats(field, m, ts, hidden, segmentIndent, r);
							field[0]--;
						}
						catch (NumberFormatException e)
						{
							// not a count: no repeats to write
						}
					}
				}
				++field[0];
			}
		}

		// The caller continues from the field that ended the group; a later repetition's scan
		// overwrites maxField with the same end.
		fieldIndex[0] = maxField;
	}


	private void copyElementsTo(TaggedSegmentImpl other)
	{
		for (int i = 0; i < children.length; ++i)
		{
			if (null != children[i])
			{
				other.children[i] = (BaseField) children[i].attach(other);
			}
		}
	}

	/**
	 * Reads up to repeats repetitions of the fields after fieldNum, as tagged tokens.
	 * reallyLastField is -1 at the top level; nested calls get the outer repetition index, so
	 * values are placed under that entry. posSet hands the last matched field back to the caller.
	 */
	private void parseRepeats(ParseInput source, int repeats, boolean textFlag, int reallyLastField, int fieldNum, int[] posSet, ValidationErrorMap errors)
	{
		String sourceLocation = context.currentText();
		source.startsWith(sourceLocation);
		int[] repeatPos = new int[1];
		int maxFieldNum = getLayout().getFieldCount();

		String[] tagText = new String[1];

		for (int i1 = 0; i1 < repeats && !source.isDone(); ++i1)
		{
			int lastFieldNum = -1;
			int[] fieldPos = new int[1];
			fieldPos[0] = fieldNum + 1;
			while (fieldPos[0] < maxFieldNum && 1 != getLayout().get(fieldPos[0]).level)
			{
				int newfn;

				tagText[0] = context.matchOutput(source, 0, /*trailing delims*/true, textFlag, repeatPos, null);
				if (null != tagText[0] && 0 != tagText[0].length())
				{
					int nextFieldIndex = findFieldIndex(tagText);
					if (-1 != nextFieldIndex)
					{
						// A level-1 tag at the group's first position means the group has ended
						// early: the value goes to that field and parsing returns to the caller.
						if (1 == getLayout().get(nextFieldIndex).level && fieldNum + 1 == fieldPos[0])
						{
							setSingleValue(nextFieldIndex, tagText[0]);
							source.startsWith(sourceLocation);
							return;
						}
						// fill the fields that were skipped over
						if (((nextFieldIndex) > fieldPos[0]))
						{
							for (int i = fieldPos[0]; i < nextFieldIndex; ++i)
							{
								if (1 == getLayout().get(nextFieldIndex).level)
								{
									break;
								}

								if (reallyLastField != -1)
								{
									addElementValue(i, "", reallyLastField);
								}
								else
								{
									getOrCreateChild(i).appendElement();
								}
							}
						}
						// have we wrapped?
						if (nextFieldIndex <= lastFieldNum)
						{
							for (int i = lastFieldNum + 1; i < maxFieldNum; ++i)
							{
								if (1 == getLayout().get(i).level)
								{
									break;
								}
								if (reallyLastField != -1)
								{
									if (!getLayout().isRepeatable(i))
									{
										addElementValue(i, "", reallyLastField);
									}
									else
									{
										break;
									}
								}
								else
								{
									getOrCreateChild(i).appendElement();
								}
							}
							i1++;
						}
						fieldPos[0] = nextFieldIndex;
						posSet[0] = nextFieldIndex;
						lastFieldNum = nextFieldIndex;
						if (1 == getLayout().get(nextFieldIndex).level)
						{
							setSingleValue(nextFieldIndex, tagText[0]);
							source.startsWith(sourceLocation);
							return;
						}
						try
						{
							// A repeatable field's count goes on a new top-level element of that
							// field, while other values go under the outer repetition
							// reallyLastField.
							if (getLayout().isRepeatable(nextFieldIndex))
							{
								addElementValue(nextFieldIndex, tagText[0], -1);
							}
							else
							{
								addElementValue(nextFieldIndex, tagText[0], reallyLastField);
							}
						}
						catch (IllegalOperationException ex)
						{
							if (10 == getLayout().get(nextFieldIndex).elementType)
							{
								// add as a new qualifier
								getOrCreateChild(nextFieldIndex).appendElement().appendElement().setValue(tagText[0]);
							}
							else
							{
								// add as a new element
								getOrCreateChild(nextFieldIndex).appendElement().setValue(tagText[0]);
							}
						}
						if (getLayout().isRepeatable(nextFieldIndex))
						{
							try
							{
								newfn = Integer.parseInt(tagText[0]);
								// A zero count reads no tokens for the nested group but still
								// appends one empty element to each following field up to the next
								// level-1 field.
								if (0 == newfn)
								{
									// zero repeats: add empty entries for the following fields
									for (int i = nextFieldIndex + 1; i < maxFieldNum && 1 != getLayout().get(i).level; ++i)
									{
										getElementAt(i).appendElement();
									}
								}
								else
								{
									if (-1 != reallyLastField)
										parseRepeats(source, newfn, textFlag, reallyLastField, nextFieldIndex, fieldPos, errors);
									else
										parseRepeats(source, newfn, textFlag, i1, nextFieldIndex, fieldPos, errors);
								}
							}
							catch (NumberFormatException e)
							{
								if (context.getErrorCode(1052) != 1)
									errors.addError(this, new ValidationError(getLayout().get(nextFieldIndex).name, "Specified repeat count is not a valid integer: " + tagText[0], 1052, context.getErrorCode(1052)));
								// continue on, fields are unbounded
								if (-1 != reallyLastField)
									parseRepeats(source, Integer.MAX_VALUE, textFlag, reallyLastField, nextFieldIndex, fieldPos, errors);
								else
									parseRepeats(source, Integer.MAX_VALUE, textFlag, i1, nextFieldIndex, fieldPos, errors);
							}
							// In a nested call, the end of an inner repeatable group also ends
							// this group's parse, and control returns to the enclosing call.
							if (-1 != reallyLastField)
							{  // we've done the pairs set
								return;
							}
						}
					}
					else
					{
						if (context.getErrorCode(ErrorCodes.FieldNotFoundInNVPairSegment) != 1)
							errors.addError(this, new ValidationError("", "Unable to determine field for value in tagged segment: " + tagText[0], ErrorCodes.FieldNotFoundInNVPairSegment, context.getErrorCode(ErrorCodes.FieldNotFoundInNVPairSegment)));
					}
				}
				source.startsWith(sourceLocation);
				if (context.matchesFrom(source, 1))
				{
					break;
				}
				fieldPos[0]++;
			}
		}
	}

	/**
	 * With repeat -1 the value is appended directly to the field. Otherwise it goes inside the
	 * field's entry for repeat. When repeat is at or past the entry count, a single new entry is
	 * appended, so the value lands at index count.
	 */
	private BaseField addElementValue(int fieldNum, String value, int repeat)
	{
		BaseField newField;
		if (-1 == repeat)
		{
			newField = (BaseField) getOrCreateChild(fieldNum).appendElement();
		}
		else
		{
			AbstractMessageElement fieldPtr = getOrCreateChild(fieldNum);
			if (repeat < fieldPtr.getElementCount())
			{
				newField = (BaseField) fieldPtr.getElementAt(repeat).appendElement();
			}
			else
			{
				newField = (BaseField) fieldPtr.appendElement().appendElement();
			}
		}
		newField.setValue(value);
		return newField;
	}

	private BaseField setSingleValue(int fieldNum, String value)
	{
		BaseField field = getOrCreateChild(fieldNum);

		// Only node type 0 takes a direct value; other types throw so callers can fall back to
		// appending elements.
		if (0 == field.getNodeType())
		{
			field.setValue(value);
			return field;
		}
		else
		{
			throw new IllegalOperationException("Not allowed here");
		}
	}

	/**
	 * Matches the first field in layout order whose tag starts the token, and strips that tag in
	 * place. With tags "A" then "AB", the token "AB5" matches "A" and leaves "B5".
	 */
	private int findFieldIndex(String[] test)
	{
		int fcount = getLayout().getFieldCount();
		for (int i = 0; i < fcount; ++i)
		{
			FieldDef field = getLayout().get(i);

			if (test[0].length() < field.getTag().length() || !test[0].startsWith(field.getTag()))
			{
				continue;
			}

			if (test[0].length() == field.getTag().length())
			{
				test[0] = "";
			}
			else
			{
				test[0] = test[0].substring(field.getTag().length());
			}

			return i;
		}

		return -1;
	}

	/**
	 * Returns the largest element count among the fields that follow fieldIndex in its group, or 0
	 * when none has elements. For a field inside a repeat group, each following field's entry at
	 * field.index is measured and the scan also stops at a repeatable field; with entries holding
	 * 2 and 3 elements the result is 3.
	 */
	int countRepeats(BaseField field, int fieldIndex)
	{
		// this is a special case of repeating segments
		// The elements must be counted as belonging to the repeat field

		boolean withinRepeatField = (getLayout().get(fieldIndex).level != 1);
		int max = 0;
		for (int i = fieldIndex + 1; i < getLayout().getFieldCount(); ++i)
		{
			if (getLayout().get(i).level == 1)
			{
				break;	// end of set of fields
			}
			if (withinRepeatField && getLayout().isRepeatable(i))
			{
				break;
			}
			if (withinRepeatField)
			{
				if (null == children[i])
				{
					continue;
				}
				if (field.index >= children[i].getElementCount())
				{
					continue;
				}
				if (children[i].getElementAt(field.index).getElementCount() > max)
				{
					max = children[i].getElementAt(field.index).getElementCount();
				}
			}
			else
			{
				if (null == children[i])
				{
					continue;
				}
				if (children[i].getElementCount() > max)
				{
					max = children[i].getElementCount();
				}
			}
		}
		return max;
	}
}
