/*
 * Holds an ordered list of child elements for a group at context depth 5, where a slot may stay
 * null until it is read. applyRuleTo parses the group by calling the shared context's matchOutput
 * for each repetition, adding a primitive or composite child for each non-empty match. checkRules
 * writes the name and the children back with separators. Path lookups accept [n], [*], *, (parent)
 * and child names matched ignoring case, and getElementAt(int) fills null slots as it goes. The
 * group's path is cached in strPath until initialize clears it.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.StringUtils;

import java.util.ArrayList;

final class RepeatingElementGroup extends SegmentElement implements ItemProvider
{
	/**
	 * Children in slot order. Entries may be null, and getElementAt(int) replaces a null with a
	 * PrimitiveElement when it is read.
	 */
	private ArrayList elements;

	private PcfDocument document;

	private MetaData metaData;

	/**
	 * Context stack level this group enters when writing, validating and parsing; set to 5 in the
	 * constructor.
	 */
	private int depth;

	/**
	 * Path built by appendPath; null until built or after initialize.
	 */
	private String strPath;

	RepeatingElementGroup(PcfDocument document, AbstractMessageElement parent, int index, BitWriter sep, int segmentNumber, boolean beingCloned)
	{
		super(parent, index, sep, segmentNumber, beingCloned);
		this.document = document;
		depth = 5;
		elements = new ArrayList();

		// The metadata starts as a non-repeating, non-required group of type 2 with no name;
		// applyRuleTo fills in the name when flag 16 is set.
		metaData = new MetaData();
		metaData.choiceGroup = false;
		metaData.dataType = -1;
		metaData.hidden = false;
		metaData.maxLength = 0;
		metaData.maxRepeat = 1;
		metaData.minLength = 0;
		metaData.minRepeat = 0;
		metaData.numChildren = 0;
		metaData.pMetaElement = null;
		metaData.required = false;
		metaData.type = 2;
	}

	final void clearSeparatorValues(BitWriter sep)
	{
		// Rebinds this group to the given separator context and passes the same object down to
		// each non-null child.
		context = sep;
		for (int i = 0; i < elements.size(); i++)
			if (elements.get(i) != null)
				((AbstractMessageElement) (elements.get(i))).clearSeparatorValues(context);
	}

	public final MessageElement appendElement()
	{
		throw new IllegalOperationException("appendElement() can only be called on repeating items");
	}

	public final MessageElement appendElement(String name)
	{
		throw new IllegalOperationException("appendElement() can only be called on repeating items");
	}

	public final void removeAllElements()
	{
		elements.clear();
	}

	public final void removeElementAt(int idx)
	{
		if (idx < 0)
		{
			throw new BadParameterException(new StringBuffer().append("Specified index ").append(idx).append(" is less than zero").toString());
		}

		if (idx >= elements.size())
		{
			throw new BadParameterException(new StringBuffer().append("Specified index ").append(idx).append(" is too high").toString());
		}

		// ArrayList.remove shifts each later child one slot down.
		elements.remove(idx);
	}

	public final MessageElement getElementAt(int idx)
	{
		if (idx < 0)
		{
			throw new BadParameterException(new StringBuffer().append("Specified index ").append(idx).append(" is less than zero").toString());
		}

		if (idx >= elements.size())
		{
			throw new BadParameterException(new StringBuffer().append("Specified index ").append(idx).append(" is too high").toString());
		}

		// empty slots are filled lazily with a primitive element
		if (null == elements.get(idx))
		{
			elements.set(idx, new PrimitiveElement(document, this, idx));
		}

		return (MessageElement) (elements.get(idx));
	}

	public final MessageElement getElementAt(String strXPath)
	{
		if (null == strXPath || strXPath.length() == 0)
		{
			throw new BadParameterException("Specified path is null or empty");
		}

		String strXPathTemp;
		// A leading [n] picks a child by position, and any text after the bracket is resolved on
		// that child. Example: "[2]/X" picks index 2 and passes "/X" on.
		if (strXPath.length() != 0 && strXPath.startsWith("["))
		{
			int cloIdx = strXPath.indexOf(']');
			if (-1 != cloIdx)
			{
				String strIndex = strXPath.substring(1, cloIdx);
				// Only digits are accepted as an index; anything else throws.
				if (StringUtils.findFirstNotOf(strIndex, "0123456789", 0) == -1)
				{
					int index = (int) Integer.parseInt(strIndex);
					if (cloIdx < (int) (strXPath.length() - 1))
					{
						strXPathTemp = strXPath.substring(cloIdx + 1);
						return getElementAt(index).getElementAt(strXPathTemp);
					}
					else
					{
						return getElementAt(index);
					}
				}
				else
				{
					throw new BadParameterException(new StringBuffer().append("Specified index ").append(strIndex).append(" is invalid").toString());
				}
			}
			else
			{
				throw new BadParameterException(new StringBuffer().append("Specified index ").append(strXPath).append(" is missing closing square bracket").toString());
			}
		}

		strXPathTemp = "";
		String strTemp;
		// Splits at the first '.', '/' or '['. A '.' or '/' is dropped, while a '[' stays so that
		// the rest starts with an index. Example: "A/B" gives "A" and "B", and "A[1]" gives "A"
		// and "[1]".
		int pIdx = StringUtils.findFirstOf(strXPath, "./[");
		if (pIdx == -1)
		{
			strTemp = strXPath;
		}
		else
		{
			strTemp = strXPath.substring(0, pIdx);
			if (strXPath.charAt(pIdx) != '[') pIdx++;
			strXPathTemp = strXPath.substring(pIdx);
		}

		// "(parent)" in any case moves up only when a parent exists; without one it is matched as
		// an ordinary child name.
		if (parent != null && strTemp.equalsIgnoreCase("(parent)"))
		{
			if (strXPathTemp.length() != 0)
				return parent.getElementAt(strXPathTemp);
			else
				return parent;
		}

		// Checks children in slot order and takes the first whose name matches ignoring case.
		// Reading through getElementAt(i) fills any null slots it passes.
		for (int i = 0; i < elements.size(); i++)
		{
			MessageElement e = getElementAt(i);
			if (strTemp.equalsIgnoreCase(e.getName()))
			{
				if (strXPathTemp.length() == 0)
					return e;
				else
					return e.getElementAt(strXPathTemp);
			}
		}

		throw new BadParameterException(new StringBuffer().append("Child ").append(strTemp).append(" not found in unknown segment ").append(getName()).toString());
	}

	public final int getElementCount()
	{
		return (int) elements.size();
	}

	public final MessageElement Clone()
	{
		// The clone has no parent and index 0, shares this group's MetaData object, and
		// re-attaches each non-null child to itself.
		RepeatingElementGroup e = new RepeatingElementGroup(document, null, 0, getSeparators(), getSegmentNumber(), false);
		e.metaData = metaData;
		e.elements = new ArrayList(elements.size());
		for (int lcv = 0; lcv < (int) elements.size(); lcv++)
			e.elements.add(elements.get(lcv) == null ? null : ((AbstractMessageElement) (elements.get(lcv))).attach((AbstractMessageElement) e));
		return e;
	}

	public final boolean isPresent()
	{
		return !isEmpty();
	}

	public final void setEmpty()
	{
		removeAllElements();
	}

	public final boolean isEmpty()
	{
		// A group with no children, or only null or empty ones, counts as empty.
		for (int i = 0; i < elements.size(); i++)
		{
			if (elements.get(i) != null && ((AbstractMessageElement) elements.get(i)).isEmpty() == false)
			return false;
		}
		return true;
	}

	public final void setNull()
	{
	}

	public final boolean isNull()
	{
		return false;
	}

	public final int getNodeType()
	{
		return 1;
	}

	public final String getName()
	{
		return metaData.name;
	}

	public final String setEncodedValue(String value)
	{
		// Resets the shared context and appends this group's path before encodeValue replaces the
		// children with the parsed value.
		context.resetAll(true, true);
		appendPathSegment(getSeparators(), getSegmentDef(), null, 0);
		ValidationErrorMap e = new ValidationErrorMap();
		return encodeValue(value, e);
	}

	final StringBuffer serialize(boolean truncated)
	{
		BitWriter t = createWriter();
		t.resetOutput();
		// A null repeat index keeps checkRules from renumbering the segment; truncated is passed
		// on as the label flag.
		checkRules(t, truncated, null);
		return t.getOutputBuffer();
	}

	protected final BitWriter createWriter()
	{
		BitWriter t = new BitWriter(getSeparators());
		t.resetAll(true, true);
		// A segment definition above level 0 gets its path written first. At level 0, an
		// ErrorRecovery parent instead writes the children that come before this group.
		if ( 0 != getSegmentDef().level )
		{
			appendPathSegment(t, getSegmentDef(), null, 0);
		}
		else if (parent instanceof ErrorRecovery)
		{
			((ErrorRecovery) parent).writeChildrenBefore(this, t);
		}
		return t;
	}

	public final StringBuffer encodeBuffer()
	{
		return serialize(false);
	}

	final String getLabel()
	{
		return serialize(true).toString();
	}

	public final void setValue(String strValue)
	{
		setEncodedValue(strValue);
	}

	public final void setValue(byte[] values)
	{
		throw new IllegalOperationException("setValue(byte[]) can only be called on primitive binary fields");
	}

	public final String getValue()
	{
		return getEncodedValue();
	}

	public final byte[] getBinaryValue()
	{
		throw new IllegalOperationException("getBinaryValue() can only be called on primitive binary fields");
	}

	public final ElementCollection getElementCollection(String strXPath)
	{
		if (null == strXPath)
		{
			throw new BadParameterException("Specified path is null");
		}

		ElementCollection collection = new ElementCollection();
		if (strXPath.length() != 0 && strXPath.startsWith("["))
		{
			int cloIdx = strXPath.indexOf(']');
			if (cloIdx == -1)
			{
				throw new BadParameterException(new StringBuffer().append("Specified index ").append(strXPath).append(" is missing closing square bracket").toString());
			}

			String strIndex = strXPath.substring(1, cloIdx);
			// [*] collects every child, or the result of the remaining path on every child.
			if (strIndex.equals("*"))
			{
				if (cloIdx < (int) (strXPath.length() - 1))
				{
					String strXPathTemp = strXPath.substring(cloIdx + 1);
					for (int i = 0; i < elements.size(); i++)
					{
						collection.addAll(getElementAt(i).getElementCollection(strXPathTemp));
					}
				}
				else
				{
					for (int i = 0; i < elements.size(); i++)
					{
						collection.add(getElementAt(i));
					}
				}
			}
			else if (StringUtils.findFirstNotOf(strIndex, "0123456789", 0) == -1)
			{
				int index = (int) Integer.parseInt(strIndex);
				if (cloIdx < (int) (strXPath.length() - 1))
				{
					String strXPathTemp = strXPath.substring(cloIdx + 1);
					collection.addAll(getElementAt(index).getElementCollection(strXPathTemp));
				}
				else
				{
					collection.add(getElementAt(index));
				}
			}
			else
			{
				throw new BadParameterException(new StringBuffer().append("Specified index ").append(strIndex).append(" is invalid").toString());
			}

			return collection;
		}

		String strTemp;
		String strXPathTemp = "";
		int pIdx = StringUtils.findFirstOf(strXPath, "./[");
		if (-1 == pIdx)
		{
			strTemp = strXPath;
		}
		else
		{
			strTemp = strXPath.substring(0, pIdx);
			if (strXPath.charAt(pIdx) != '[') pIdx++;
			strXPathTemp = strXPath.substring(pIdx);
		}

		// A bare * does the same over all children. Any other name goes through
		// getElementAt(String), which throws when no child matches.
		if (strTemp.equals("*"))
		{
			for (int i = 0; i < elements.size(); i++)
			{
				if (strXPathTemp.length() == 0)
				{
					collection.add(getElementAt(i));
				}
				else
					collection.addAll(getElementAt(i).getElementCollection(strXPathTemp));
			}

			return collection;
		}

		MessageElement e = getElementAt(strTemp);
		if (strXPathTemp.length() == 0)
		{
			collection.add(e);
		}
		else
			collection.addAll(e.getElementCollection(strXPathTemp));

		return collection;
	}

	public final MessageElement getParent()
	{
		if (parent != null)
			return parent;
		else
			throw new IllegalOperationException("Component has no parent");
	}

	public final MetaData getMetaData()
	{
		// numChildren is refreshed from the list on each call; nothing else shown updates it after
		// construction.
		metaData.numChildren = (int) elements.size();
		return metaData;
	}

	public final boolean getUserData(String name, StringBuffer value)
	{
		return false;
	}

	final boolean hasIndex(int index)
	{
		return false;
	}

	final boolean checkRules(BitWriter dest, boolean isLabel, int[] pRepeatIdx)
	{
		// Writes the name, then the children inside this group's depth: separator 16 opens, 112
		// sits between children and 64 closes. A group without children writes only its name. Null
		// slots still get their separator, so later children keep their positions.
		dest.appendText(metaData.name);
		dest.enter(depth, "", false);
		if (pRepeatIdx != null)
			setSegmentNumber(pRepeatIdx[0]++);
		if (elements.size() != 0)
		{
			dest.pushSeparator(16);
			for (int i = 0; i < elements.size(); i++)
			{
				if (i != 0)
					dest.pushSeparator(112);
				if (elements.get(i) != null)
					((AbstractMessageElement) (elements.get(i))).checkRules(dest, isLabel, pRepeatIdx);
			}

			dest.pushSeparator(64);
		}

		dest.popStack();
		dest.pushSeparatorWithMask(64, 0);
		return true;
	}

	final boolean applyRuleTo(ParseInput src, ValidationErrorMap errorMap, Options flags)
	{
		int lcv = 0;
		if (context.isOpen(18))
		{
		    lcv |= 1;
		}

		if (context.isOpen(19))
		{
		    lcv |= 2;
		}

		if (context.isOpen(0))
		{
		    lcv |= 4;
		}

		boolean bZeroLengthBE = true;
		// When the context has not finished its path, this group's path is appended. If the path
		// is still incomplete and this level is not open, the input is checked for the name in the
		// field path of the depth slot.
		if (context.isIncomplete())
		{
			appendPathSegment(context, context.getCurrentSpec(), null, 0);
			if (context.isIncomplete())
			{
				if (!context.isOpen(depth))
				{
					FieldPath fpTERSE = context.getSlotDef(depth).getFieldPath();
					String strTERSE = src.getTextAt(fpTERSE.getName().length());
					if (strTERSE.equals(fpTERSE.getName()))
					{
						String strBE = null;
						if (fpTERSE.hasIndices())
						{
							// With a first index of 0, the text read ahead is the length of the
							// name plus the slot text. Only text longer than the name clears
							// bZeroLengthBE, and the part after the name becomes this level's
							// separator text.
							if (fpTERSE.getIndices().item(0) == 0)
							{
								strBE = src.getTextAt((int) (strTERSE.length() + context.getSlotDef(depth).getText().length()));
								if (strBE.length() <= strTERSE.length())
								{
									strBE = "";
								}
								else
								{
									bZeroLengthBE = false;
								}
							}
						}
						else
						{
							// Without indices, the name is consumed and handed to the context's
							// apply.
							src.startsWith(strTERSE);
							context.apply(fpTERSE.getName(), src);
						}

						if (strBE != null && strBE.length() != 0)
						{
							String strCurrent = strBE.substring(strTERSE.length());
							context.setSeparatorText(depth, strCurrent);
							context.setSlotEnabled(depth, true);
						}
					}
				}
			}
		}

		context.enter(depth, null, false);
		int[] pRepeatIdx = new int[1];
		// pRepeatIdx starts at this group's depth. matchOutput is the only call here that can
		// change it, and the loop below runs until it does.
		pRepeatIdx[0] = depth;
		if (context.hasFlagSet(depth, 16))
		{
			// With flag 16 on this level, the first match names the group and the level's
			// separator text is consumed. That text becomes a first child only when non-empty text
			// was read ahead.
			metaData.name = context.matchOutput(src, 0, false, false, pRepeatIdx, null);
			src.startsWith(context.getSeparatorText(depth));
			if (bZeroLengthBE == false)
			{
				String strName = context.getSeparatorText(depth);
				AbstractMessageElement e = createChild(strName);
				e.applyRuleTo(new TextCursor(strName), errorMap, flags);
				elements.add((Object) e);
			}
		}

		// read repetitions for as long as the reader stays on this level
		while (depth == pRepeatIdx[0])
		{
			String strName = context.matchOutput(src, 0, false, false, pRepeatIdx, null);
			// An empty match still takes a slot, as null, so later children keep their positions.
			if (strName.length() != 0)
			{
				AbstractMessageElement e = createChild(strName);
				e.applyRuleTo(new TextCursor(strName), errorMap, flags);
				elements.add((Object) e);
			}
			else
				elements.add(null);
			src.startsWith(context.getSlotText(depth));
		}

		context.popStack();
		// After leaving the level, a non-zero repeat index means the reader stopped at another
		// level, so one more match is read there before the level-0 slot text is consumed.
		if (0 != pRepeatIdx[0])
			context.matchOutput(src, 0, false, false, pRepeatIdx, null);
		src.startsWith(context.getSlotText((int) 0));
		pRepeatIdx[0] = 0;
		return true;
	}

	// a value containing a component or sub-component separator becomes a composite child
	private final AbstractMessageElement createChild(final String strName)
	{
		// A value containing the slot 1 text becomes a kind 1 composite, otherwise one containing
		// the slot 6 text becomes a kind 6 composite, as long as that slot is open. The child's
		// index is the current list size, which is its slot once added.
		String strTERSE = context.getSlotText(1);
		String strVERBOSE = context.getSlotText(6);
		if (context.isOpen(1) && strName.indexOf(strTERSE) != -1)
		{
			return new GenericCompositeElement(document, this, elements.size(), getSeparators(), 1);
		}
		if (context.isOpen(6) && strName.indexOf(strVERBOSE) != -1)
		{
			return new GenericCompositeElement(document, this, elements.size(), getSeparators(), 6);
		}

		return new PrimitiveElement(document, this, (int) elements.size());
	}

	final boolean hasRepeats()
	{
		return parent != null;
	}

	final AbstractMessageElement attach(AbstractMessageElement newParent)
	{
		return null;
	}

	public final ValidationErrorCollection validate()
	{
		return collectValidation(true);
	}

	public final ValidationErrorCollection validateWithErrorsOnly()
	{
		return collectValidation(false);
	}

	final void validateInto(BitWriter tokens, ValidationErrorCollection collection, boolean checkMinLength, boolean checkNonNumerics)
	{
		// Validates each non-null child inside this group's depth level, then pops the level.
		tokens.enter(depth, "", false);

		for (int i = 0; i < elements.size(); i++)
		{
			AbstractMessageElement e = (AbstractMessageElement) elements.get(i);
			if (e != null)
				e.validateInto(tokens, collection, checkMinLength, checkNonNumerics);
		}

		tokens.popStack();
	}

	final ValidationErrorCollection collectValidation(boolean checkMinLength)
	{
		BitWriter parser = createWriter();
		ValidationErrorCollection collection = new ValidationErrorCollection();
		// Non-numeric checks run only when isChanged reports the group unchanged.
		validateInto(parser, collection, checkMinLength, !isChanged());
		return collection;
	}

	public final String getPath()
	{
		// Returns the cached path when there is one; otherwise appendPath builds and caches it.
		if (null == strPath)
		{
			return appendPath(new StringBuffer()).toString();
		}
		else
			return strPath;
	}

	final StringBuffer appendPath(StringBuffer pathBuf)
	{
		// A root group's path is just its name. A child group adds "/name[index]" after its
		// parent's path, leaving out the slash when that path is empty. Example: parent "MSG",
		// name "G" and index 2 give "MSG/G[2]".
		if (parent == null)
		{
			pathBuf.append(getName());
		}
		else if (strPath == null)
		{
			parent.appendPath(pathBuf);
			if (pathBuf.length() != 0)
				pathBuf.append('/');
			pathBuf.append(getName());
			pathBuf.append(new StringBuffer().append("[").append(index).append("]").toString());
		}
		else
		{
			return pathBuf.append(strPath);
		}

		strPath = pathBuf.toString();
		return pathBuf;
	}

	final MessageSetDef getSegmentDef()
	{
		// Uses the document's first segment definition.
		return document.segments[0];
	}

	final void collectErrors(ValidationErrorMap errorMap)
	{
		// Registers this group, then each non-null child in slot order.
		errorMap.register(this);
		for (int i = 0; i < elements.size(); i++)
		{
			if (elements.get(i) != null)
				((AbstractMessageElement) (elements.get(i))).collectErrors(errorMap);
		}
	}

	final String encodeValue(String value, ValidationErrorMap errorMap)
	{
		// Clears all children, parses the value from a new cursor, and returns the cursor's
		// current text after parsing.
		setEmpty();
		TextCursor literal = new TextCursor(value);
		applyRuleTo(literal, errorMap, new Options());
		return literal.getCurrent();
	}

	final void initialize()
	{
		// Drops the cached path here and in each non-null child, so paths are rebuilt on next use.
		strPath = null;
		for (int i = 0; i < elements.size(); i++)
		{
			if (elements.get(i) != null)
				((AbstractMessageElement) (elements.get(i))).initialize();
		}
	}

	public final AbstractMessageElement[] getItems()
	{
		// Returns a new array in slot order; null slots stay null.
		AbstractMessageElement[] result = new AbstractMessageElement[elements.size()];
		return (AbstractMessageElement[]) elements.toArray(result);
	}
}
