/*
 * Writes and reads one segment whose fields follow a FieldDef layout, with each field held in the
 * children array. checkRules serializes the segment. It opens it with beginSegment, writes each
 * field up to the last one to write with separators between them, builds throwaway elements for
 * unset fields that the output options still require, and closes with the segment terminator.
 * parseSelf works the other way after parseSegmentHeader: it pushes the layout's separator onto
 * the shared context stack, hands each field to parseChild, and pops those entries before
 * condition checks and trailing data. attach and Clone copy the segment and re-attach each
 * non-null child to the copy.
 */
package com.aldazo.symphonia3;

import java.util.HashMap;

final class ComplexSegment extends AbstractSegment
{
	ComplexSegment(ObjectSpillFile applicationDefinition, SegmentDef segmentDef, MessageItemDef parent, BitWriter sep, AbstractMessageElement abstractParent, int index, int numSegment, boolean beingCloned)
	{
		super(applicationDefinition, segmentDef, parent, sep, abstractParent, index, numSegment, beingCloned);
	}

	ComplexSegment(ObjectSpillFile applicationDef, SegmentDef segmentDef, Descriptor messageDef, BitWriter separators, int segmentNumber, boolean beingCloned)
	{
		super(applicationDef, segmentDef, messageDef, separators, segmentNumber, beingCloned);
	}

	public ComplexSegment()
	{
		super();
	}

	/**
	 * Returns false only when beginSegment refuses the segment; otherwise it writes the segment
	 * and returns true. cLast[0] comes back from beginSegment as the loop bound, and
	 * trailingElementEmpty[0] sets the starting isEmpty flag.
	 */
	final boolean checkRules(BitWriter t, boolean isLabel, int[] pRepeatIdx)
	{
		boolean trailingElementEmpty[] = new boolean[1];
		int cLast[] = new int[1];
		if (!beginSegment(t, trailingElementEmpty, cLast, pRepeatIdx))
		{	
			return false;
		}

		boolean doTrim = false;
		// Trimming is only tried when the writer has nothing pending or its current flag is set.
		// It is switched off further down once a written field leaves pending, unflagged output.
		if (!t.hasPending() || t.currentFlag())
		{
			doTrim = true;
		}

		final boolean sf = getLayout().getOptions().fieldOutput.writeAll();
		final boolean su = getLayout().getOptions().fieldOutput.writeRequested();
		String separator;
		// Separator code 17 selects the layout's own literal separator text instead of text looked
		// up by code.
		if (getLayout().getSeparatorCode() != 17)
			separator = t.textFor(getLayout().getSeparatorCode());
		else
			separator = getLayout().getSeparatorText();
		boolean isEmpty =  !trailingElementEmpty[0];
		context.pushSeparator(16);
		boolean writeSep = true;
		for (int cField = 0; cField <= cLast[0]; cField++)
		{
			// No separator goes before field 0. A separator is also left out after an empty
			// optional field that had no later filled optional field needing one.
			if (writeSep && cField != 0) t.pushSeparator(112);
			writeSep = true;
			// While trimming, only the last field can be marked empty, and only if trimTrailing is
			// on; earlier fields are written as non-empty.
			if (doTrim)
				isEmpty = (cField == cLast[0]) ? getLayout().getOptions().trimTrailing : false;

			FieldDef fld = getLayout().get(cField);
			if (fld.isOptional())
			{
				if (null == children[cField] || children[cField].isEmpty())
				{
					// the separator is only needed when a later optional field carries a value
					boolean anyMore = false;
					// The scan stops at the first required field or the first filled optional
					// field, so anyMore is true only when a filled optional field comes before any
					// required one. Example: fields 2 to 4 optional, only field 4 set, checking
					// field 2 gives anyMore true.
					for (int i = cField+1; i <= cLast[0]; i++)
					{
						if (getLayout().get(i).isOptional() == true)
						{
							if (children[i] == null || children[i].isEmpty() == true)
								continue;
										
							anyMore = true;
						}
						
						break;
					}
					
					if (anyMore == false)
						writeSep = false;
				}

				if (writeSep)
				if (1 == fld.kind)
				{
					// For a composite field, a separator always goes out when the composite's
					// separator differs from the segment's. When both use the same code, or both
					// use 17 with equal text, it goes out only if the composite's first field is
					// required.
					if (!((getLayout().getSeparatorCode() != 17 &&
						getLayout().getSeparatorCode() == fld.composite.getSeparatorCode()) ||
						(getLayout().getSeparatorCode() == 17 &&
						fld.composite.getSeparatorCode() == 17 &&
						getLayout().getSeparatorText().equals(fld.composite.getSeparatorText()))))
						writeSep = true;
					else
						writeSep = !fld.composite.getField(0).isOptional();
				}

				if (writeSep)
				{
					t.appendText(separator);
					writeSep = true;
				}

				// An empty optional field stops here once its separator is decided; only filled
				// ones go on to be written.
				if (null == children[cField] || children[cField].isEmpty())
					continue;
			}

			boolean childIsSet = isChildPresent(cField);
			t.setSuspended(childIsSet);
			boolean fieldWasSet = false;
			if (children[cField] != null)
			{
				fieldWasSet = children[cField].checkRulesWith(isEmpty, t, isLabel, pRepeatIdx);
			}
			else if (sf || childIsSet || doTrim || su && evaluateChildRule(cField))
			{
				// Reached when no child is stored but writeAll, presence, trimming, or
				// writeRequested with a true evaluateChildRule asks for output; labels skip it.
				if (!isLabel)
				{
					if (fld.maxRepeat == 1)
					{
						switch (fld.kind)
						{
							case 0:
								if (fld.isGroup())
								{
									fieldWasSet = createChildAt(cField).checkRulesWith(isEmpty, t, false, pRepeatIdx);
									// The group child from createChildAt is only used for this
									// write, so its slot is reset to null afterwards.
									children[cField] = null;
								}
								else
								{
									TextElement v = new TextElement(getContext2(), fld, offset, this, cField, null);
									fieldWasSet = v.checkRulesWith(isEmpty, t, false, pRepeatIdx);															
								}
								break;							
							case 1:
								CompositeElement e = new CompositeElement(getContext2(), fld, t, offset, this, cField, null);
								fieldWasSet = e.checkRulesWith(isEmpty, t, false, pRepeatIdx);
								break;							
						}
					}
					else
					{
						RepeatElement e = new RepeatElement(getContext2(), fld, t, offset, this, cField, null);
						fieldWasSet = e.checkRulesWith(isEmpty, t, false, pRepeatIdx);
					}

					// Once a written field leaves pending output without the current flag,
					// trimming stops for the rest of the segment.
					if (doTrim && !trailingElementEmpty[0] && t.hasPending() && !t.currentFlag())
					{
						doTrim = false;
					}
				}
			}

			// A field that wrote something re-enables the separator for the next field, even if
			// its own separator was suppressed.
			if (!writeSep && fieldWasSet) writeSep = true;
		}
	
		// pad the remaining fields with separators unless trailing ones are trimmed
		if (getLayout().getOptions().trimTrailing == false)
		{
			// Example: with cLast 2 and 5 fields, two more separators are pushed, for fields 3 and
			// 4.
			for (++cLast[0]; cLast[0] < getLayout().getFieldCount(); ++cLast[0])
			{
				t.pushSeparator(112);
			} 
		}
	
		t.endSegment(getLayout().getTerminatorCode());
		return true;
	}


	protected final void processCustomElementDuringParse(int index, MessageElement parent, final String str, ValidationErrorMap errorMap, boolean propagateErrors)
	{
		// A null or empty text clears the child slot instead of being parsed. Any other text is
		// parsed by the parent element with default Options.
		if (str == null || str.length() == 0)
		{		
			children[index] = null;
			return;
		}
		TextCursor value = new TextCursor(str);
		((AbstractMessageElement) parent).applyRuleTo(value, errorMap, new Options());
	}
	
	final AbstractMessageElement attach(AbstractMessageElement parent)
	{
		// The copy takes the new parent's context and separators and the beingCloned flag. Each
		// non-null child is re-attached to it, and null slots stay null.
		AbstractSegment c = new ComplexSegment(parent.getContext(), getContext2(), getSegmentDef2(), parent.getSeparators(), parent, index, getSegmentNumber(), true);
		for (int i = 0; i < getLayout().getFieldCount(); ++i)
		{
			if (children[i] != null)
				c.children[i] = (BaseField)children[i].attach(c);
		}
		
		return c;
	}

	/**
	 * Returns false when the header or the subfield conditions fail. Otherwise it parses fields
	 * left to right until the input runs out, a field's trailing check fails, or matchesFrom
	 * reports the end, and then returns true.
	 */
	final boolean parseSelf(ParseInput src, ValidationErrorMap errorMap, final Options parseFlags)
	{
		HashMap pAppliedValues[] = new HashMap[1];
		boolean bTypeRuleVerbose = true;
		boolean trailingSeparator[] = new boolean[1];
		trailingSeparator[0] = true;
		int pRepeatIdx[] = new int[1];
		if (!parseSegmentHeader(src, parseFlags, pRepeatIdx, trailingSeparator))
		{
			return false;
		}

		boolean head = false;
		if (context.isOpen(0))
		{
			head = true;
		}

		boolean doTrim = false;
		if (getLayout().getOptions().trimOnParse)
		{
			doTrim = true;
		}

		int cField = 1;
		// cField counts separator entries pushed for this segment and is passed to matchesFrom, so
		// it must move with every push and pop below.
		context.push(getLayout().getSeparatorCode(), getLayout().getSeparatorText(), getLayout().getSeparatorMode());
		++cField;
		String separator;
		if (getLayout().getSeparatorCode() != 17)
			separator = context.textFor(getLayout().getSeparatorCode());
		else
			separator = getLayout().getSeparatorText();
		boolean shortCircuit = false;
		boolean parsed = false;
		Options pf = new Options();
		for (int cLast = 0; cLast < getLayout().getFieldCount() && !src.isDone(); ++cLast)
		{
			FieldDef pFDef = getLayout().get(cLast);
			if (parsed)
			{
				context.push(getLayout().getSeparatorCode(), getLayout().getSeparatorText(), getLayout().getSeparatorMode());
				++cField;
				parsed = false;
			}
			
			boolean isLast = context.hasPending();
			String fullStr = context.getSlotText(offset);
			String suppressed = fullStr;			
			if (context.isSuppressed(offset))
			{
				suppressed = context.getSeparatorValue(offset);
			}
			
			// On the last field, when flag 64 is not set at -1 and level 0 is not open, the
			// segment's entries are popped early. shortCircuit then keeps the final pops below
			// from running again.
			if (cLast == (int) (getLayout().getFieldCount()-1) && !context.hasFlagSet(-1, 64))
			{
				isLast = false;
				if (!context.isOpen(0))
				{
					if (!parsed)
					{
						context.popStack();
					}
					context.popStack();
					--cField;
					shortCircuit = true;
				}
			}
			
			if (!src.startsWith(separator))
			{
				// An optional field whose separator is absent from the input is skipped without
				// parsing.
				if (pFDef.isOptional() == true)
					continue;
			}
			else
			{
				if (1 == pFDef.kind && pFDef.composite.hasSeparator())
				{
					// When a composite shares the segment separator and its first field is
					// optional, the segment entry is popped and parsed is set, so the next field
					// pushes it back.
					if (((getLayout().getSeparatorCode() != 17 && getLayout().getSeparatorCode() == pFDef.composite.getSeparatorCode()) ||
						(getLayout().getSeparatorCode() == 17 && pFDef.composite.getSeparatorCode() == 17 && getLayout().getSeparatorText().equals(pFDef.composite.getSeparatorText()))) &&
						pFDef.composite.getField(0).isOptional())
					{
						context.popStack();
						--cField;
						parsed = true;
					}
					
				}
				else
				{
					src.startsWith(separator);
				}
			}

			parseChild(cLast, pFDef, src, errorMap, doTrim, trailingSeparator, pAppliedValues,
				 pf);

			if (isLast)
			{
				if (!checkFieldTrailing(cLast, src, doTrim, errorMap, fullStr,
					suppressed, trailingSeparator))
					break;
			}

			if (context.matchesFrom(src, cField))
			{
				break;
			}
		}

		// Unneeded trailing separators are reported only when the context's code for that error is
		// not 1; that code also goes into the error.
		if (!trailingSeparator[0] && context.getErrorCode(ErrorCodes.UnnecessarySeparatorsFoundAtEndOfSegmentError) != 1)
		{
			getObserver();
			ValidationError error = new ValidationError("", "Unnecessary separators found at end of segment",
				ErrorCodes.UnnecessarySeparatorsFoundAtEndOfSegmentError, getSegmentNumber(), "",
				context.getErrorCode(ErrorCodes.UnnecessarySeparatorsFoundAtEndOfSegmentError));
			errorMap.addError(this, error);
		}

		// Pops what the short-circuit path did not: two entries normally, or one when a composite
		// already popped its own.
		if (shortCircuit == false)
		{
			if (parsed == false)
			{
				context.popStack();
			}
			context.popStack();
		}
		
		if (getLayout().getSubfieldCount() > 0 && !checkConditions(parseFlags))
		{
			return false;
		}

		parseTrailingData(src, head, pRepeatIdx[0], doTrim, parseFlags, errorMap, bTypeRuleVerbose);
		// Values gathered in pAppliedValues during parseChild are applied only after the whole
		// segment is read.
		if (pAppliedValues[0] != null)
			applyValues(pAppliedValues[0], errorMap);
		return true;
	}

	public final MessageElement Clone()
	{
		// Works like attach, but keeps this segment's own context and parent and takes the spill
		// file from the observer.
		AbstractSegment e = new ComplexSegment(getObserver().getSpillFile(), getContext2(), getSegmentDef2(), context, parent, index, getSegmentNumber(), true);
		for (int i = 0; i < getLayout().getFieldCount(); ++i)
		{
			if (children[i] != null)
				e.children[i] = (BaseField)children[i].attach(e);
		}

		return e;
	}

}
