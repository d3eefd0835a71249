/*
 * Parses and writes a segment whose fields appear as "name, separator, value" text rather than by
 * position. parseSelf reads the segment header and then walks the layout's fields. It takes each
 * field's text from the context and hands any non-empty text to processCustomElementDuringParse.
 * That method splits off the name, looks up the named child with getElementAt and applies that
 * child's rule to the rest of the text. checkRules writes the fields back as name, separator and
 * the child's own output, and attach and Clone build copies that re-attach every non-null child.
 */
package com.aldazo.symphonia3;

final class NameValuePairSegmentImpl extends AbstractSegment
{

	NameValuePairSegmentImpl(ObjectSpillFile spilloverFile, SegmentDef layout, MessageItemDef context, BitWriter separators, AbstractMessageElement parent, int index, int segmentNumber, boolean allowAppending)
	{
		super(spilloverFile, layout, context, separators, parent, index, segmentNumber, allowAppending);
	}


	NameValuePairSegmentImpl(ObjectSpillFile spillFile, SegmentDef segmentDef, Descriptor context, BitWriter separators, int offset, boolean allowAppend)
	{
		super(spillFile, segmentDef, context, separators, offset, allowAppend);
	}


	public NameValuePairSegmentImpl()
	{
	}


	/**
	 * The text is routed to the child whose name it starts with, not to children[fieldIndex]; that
	 * slot is only touched when the text is null or empty and the child is empty, in which case it
	 * is cleared to null.
	 */
	protected final void processCustomElementDuringParse(int fieldIndex, MessageElement child, String value, ValidationErrorMap errors, boolean validate)
	{
		if (null == value || 0 == value.length())
		{
			if (child.isEmpty())
			{
				children[fieldIndex] = null;
			}
			return;
		}

		// parse the node here

		String separator;
		// Any separator code other than 17 is turned into text through the context; with code 17
		// the layout's own separator text is used.
		if (getLayout().getSeparatorCode() != 17)
		{
			separator = context.textFor(getLayout().getSeparatorCode());
		}
		else
		{
			separator = getLayout().getSeparatorText();
		}

		String fieldName;
		int sepPos = 0;

		// With no separator, the name is the first entry of getSortedNames that the value starts
		// with. If none matches, sepPos stays 0 and the "no field name" error below is raised.
		if (0 == separator.length())
		{
			//look for prefixes

			String[] prefixes = getLayout().getSortedNames();
			for (int i = 0; i < prefixes.length; ++i)
			{
				String prefix = prefixes[i];
				if (prefix.length() <= value.length() && value.startsWith(prefix))
				{
					sepPos = prefix.length();
					break;
				}
			}
		}
		else
		{
			sepPos = value.indexOf(separator);
		}
		// With separator "=": "QTY" gives -1 and the whole text is looked up as a name; "=5" gives
		// 0; "QTY=" gives 3, and 3+1 >= 4, so only the name is checked; "QTY=5" gives name "QTY"
		// and value "5".
		if (sepPos < 0)
		{
			// check for existence of element
			try
			{
				getElementAt(value);
			}
			catch (BadParameterException exc)
			{
				// no field found
				int option = getSeparators().getErrorCode(ErrorCodes.FieldNotFoundInNVPairSegment);
				// An option of 0 always records the error, an option of 2 records it only when
				// validating, and any other option suppresses it.
				if (0 == option || (2 == option && validate))
				{
					errors.addError(this, new ValidationError(getPath(), "Field not found in name/value pair segment: " + value, ErrorCodes.FieldNotFoundInNVPairSegment, getSegmentNumber(), "", option));
				}
			}
		}
		else if (0 == sepPos)
		{
			int option = getSeparators().getErrorCode(ErrorCodes.NoFieldNameProvidedInNVPairSegment);
			if (0 == option || (2 == option && validate))
			{
				errors.addError(this, new ValidationError(getPath(), "No field name provided in name/value pair segment", ErrorCodes.NoFieldNameProvidedInNVPairSegment, getSegmentNumber(), "", option));
			}
		}
		else if (sepPos + separator.length() >= value.length())
		{
			// if segment ends in any matching separator ex. name= "" or "|||||" or "blah...|"

			fieldName = value.substring(0, sepPos);

			try
			{
				getElementAt(fieldName);
				// leave it be
			}
			catch (BadParameterException exc)
			{
				int option = getSeparators().getErrorCode(ErrorCodes.FieldNotFoundInNVPairSegment);
				if (0 == option || (2 == option && validate))
				{
					errors.addError(this, new ValidationError(getPath(), "Field not found in name/value pair segment: " + fieldName, ErrorCodes.FieldNotFoundInNVPairSegment, getSegmentNumber(), "", option));
				}
			}
		}
		else
		{

			fieldName = value.substring(0, sepPos);

			try
			{
				MessageElement field = getElementAt(fieldName);

				// Only the text after the separator is given to the child's rule, through a fresh
				// cursor and default options.
				TextCursor savePoint = new TextCursor(value.substring(sepPos + separator.length()));

				Options noflags = new Options();
				((AbstractMessageElement) field).applyRuleTo(savePoint, errors, noflags);
			}
			catch (BadParameterException exc)
			{
				int option = getSeparators().getErrorCode(ErrorCodes.FieldNotFoundInNVPairSegment);
				if (0 == option || (2 == option && validate))
				{
					errors.addError(this, new ValidationError(getPath(), "Field not found in name/value pair segment: " + fieldName, ErrorCodes.FieldNotFoundInNVPairSegment, getSegmentNumber(), "", option));
				}
			}
		}
	}

	final AbstractMessageElement attach(AbstractMessageElement parent)
	{
		NameValuePairSegmentImpl other1 = new NameValuePairSegmentImpl(parent.getSpillFile(), getContext2(), getSegmentDef2(), parent.getSeparators(), parent, index, getSegmentNumber(), /*append*/true);

		for (int i = 0; i < getLayout().getFieldCount(); ++i)
		{
			if (null != children[i])
			{
				other1.children[i] = (BaseField) children[i].attach(other1);
			}
		}
		return other1;
	}

	final boolean parseSelf(ParseInput source, ValidationErrorMap errors, Options flags)
	{
		// validate stays true for the whole parse, so error options of 0 and 2 both record errors.
		boolean validate = true;
		// validation is always assumed here

		boolean[] alternatives = new boolean[1];
		alternatives[0] = true;

		int[] repeatCount = new int[1];
		if (!parseSegmentHeader(source, flags, repeatCount, alternatives))
		{
			return false;
		}

		// Captured before the loop, because the loop and the pop after it change the context stack
		// that parseTrailingData's segment counting depends on.
		boolean incrementSegCount = context.isOpen(0);
		boolean textFlag = getLayout().getFlags().textFlag;
		String sourceLocation;

		int fieldNum = 0;

		boolean done = false;

		new Options();
		int[] repeatPos = new int[1];
		for (fieldNum = 0; fieldNum < getLayout().getFieldCount() && !source.isDone(); ++fieldNum)
		{
			boolean lookForTrail = context.isLookForTrailing();
			sourceLocation = context.currentText();

			String delim;

			// hack for out of band support
			if (context.hasEndFlag(offset))
			{
				delim = context.getSlotCloseText(offset);
			}
			else
			{
				delim = sourceLocation;
			}


			// On the last field the trailing check is skipped unless flag 64 is set; if the
			// context is then closed, the stack is popped here and done keeps the pop after the
			// loop from running a second time.
			if (fieldNum == getLayout().getFieldCount() - 1 && !context.hasFlagSet(-1, 64))
			{
				lookForTrail = false;
				if (!context.isOpen(0))
				{
					// undo it
					done = true;
					context.popStack();
				}
			}

			FieldDef field = getLayout().get(fieldNum);
			
			if (field.isCustom())
			{
				processChild(source, errors, fieldNum, textFlag, validate, alternatives);
			}
			else
			{
				String fieldValue;
				if (!context.ignoresTokenMode(offset))
				{
					fieldValue = context.matchOutput(source, field.getTokenMode(), true, textFlag, /*repeat*/null, null);
				}
				else
				{
					fieldValue = context.matchOutput(source, 0, /*trailing*/true, textFlag, /*repeat*/null, null);
				}

				// Empty field text creates no child, so an absent field stays null.
				if (null != fieldValue && 0 < fieldValue.length())
				{
					processCustomElementDuringParse(fieldNum, getOrCreateChild(fieldNum), fieldValue, errors, validate);
				}
			}

			// && binds before ||, so the loop ends either when a trailing check fails or when the
			// end-of-segment match succeeds, whichever is true.
			if (lookForTrail && !checkFieldTrailing(fieldNum, source, textFlag, errors, sourceLocation, delim, alternatives) || context.matchesFrom(source, 1))
			{
				break;
			}
		}

		if (!done)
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

		// Reached only after the subfield conditions hold; a failed check returns false without
		// reading trailing data.
		parseTrailingData(source, incrementSegCount, repeatCount[0], textFlag, flags, errors, validate);


		return true;
	}

	/**
	 * Writes fields 0 through repeatCount[0] as filled in by beginSegment, each as name, separator
	 * and value. Empty fields are either skipped or written with an empty value.
	 */
	final boolean checkRules(BitWriter ts, boolean hidden, int[] segmentIndent)
	{
		boolean[] doTags = new boolean[1];
		int[] repeatCount = new int[1];
		if (!beginSegment(ts, doTags, repeatCount, segmentIndent))
		{
			return false;
		}

		boolean ok = true;

		// ok starts false for the old trailing-separator format, which allows empty fields to be
		// skipped.
		if (ts.isLookForTrailing() && !ts.isNewFormat())
		{
			ok = false;
		}

		boolean ignoreRequired = false;
		ignoreRequired = getLayout().getFlags().outputOptions.isIgnoreRequired();
		boolean startMidList = false;
		startMidList = getLayout().getFlags().outputOptions.isStartMidList();

		// emit separator in use for this segment
		String sepCode = (getLayout().getSeparatorCode() != 17) ? ts.textFor(getLayout().getSeparatorCode()) : getLayout().getSeparatorText();
		context.pushSeparator(16);
		boolean firstPass = true;
		for (int fieldNum = 0; fieldNum <= repeatCount[0]; ++fieldNum)
		{
			// A separator goes before every field except the first and except a field that follows
			// a skipped one, because firstPass is false only right after a skip.
			if (firstPass)
			{
				if (fieldNum != 0)
				{
					ts.pushSeparator(112);
				}
			}
			firstPass = true;

			// check here - if the field following is present but this one isnt
			// use a bogus empty tag

			boolean alreadyPresent = isChildPresent(fieldNum);
			ts.setSuspended(alreadyPresent);

			FieldDef field = getLayout().get(fieldNum);

			if (null == children[fieldNum] || children[fieldNum].isEmpty())
			{
				// An empty field is skipped when hidden, or when required fields aren't ignored,
				// the field isn't present, ok is false, and either mid-list start is off or the
				// child's rule fails.
				if ((!ignoreRequired && !alreadyPresent && !ok && ((!startMidList || !evaluateChildRule(fieldNum)))) || hidden)
				{
					// skip this
					firstPass = false;
					continue;
				}

				ts.appendText(field.name);
				ts.appendText(sepCode);

				TextElement dummyTextElt;

				if (field.isCustom())
				{
					// write tag without value on the real element
					getOrCreateChild(fieldNum).checkRulesWith(! doTags[0], ts, false, segmentIndent);
					// The custom child is created only to write its empty tag; resetting the slot
					// keeps no empty child behind.
					children[fieldNum] = null;
				}
				else
				{
					// write a temporary single-valued element
					dummyTextElt = new TextElement(getContext2(), field, offset, this, fieldNum, null);
					dummyTextElt.checkRulesWith(! doTags[0], ts, /*hidden*/false, segmentIndent);
				}

				if (ok && !doTags[0] && ts.isLookForTrailing() && !ts.isNewFormat())
				{
					ok = false;
				}
			}
			else
			{
				ts.appendText(field.name);
				ts.appendText(sepCode);
				children[fieldNum].checkRulesWith(! doTags[0], ts, hidden, segmentIndent);
			}
		}


		if (! getLayout().getFlags().noTrailingSeparators)
		{
			// Pads the fields after the written ones with separators: with repeatCount 2 and 5
			// fields, indexes 3 and 4 each get one.
			while (++repeatCount[0] < getLayout().getFieldCount())
			{
				ts.pushSeparator(112);
			}
		}

		ts.handleTag(getLayout().getCloseText());

		return true;
	}

	public final MessageElement Clone()
	{
		// The copy keeps this segment's parent and index and allows appending; each child is
		// re-attached to the copy so its parent link points to the new segment.
		NameValuePairSegmentImpl other = new NameValuePairSegmentImpl(getSeparators2().getSpillFile(), getContext2(), getSegmentDef2(), context, parent, index, getSegmentNumber(), /*append*/true);

		for (int i = 0; i < getLayout().getFieldCount(); ++i)
		{
			if (null != children[i])
			{
				other.children[i] = (BaseField) children[i].attach(other);
			}
		}
		return other;
	}
}
