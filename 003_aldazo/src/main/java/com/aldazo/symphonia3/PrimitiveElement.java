/*
 * A leaf field in a message tree that holds one text value plus a null flag and default metadata;
 * most child and repeat operations throw because it has no children. Encoding starts in
 * newEncoder, which copies the parent's separators and sets them up for the schema's first segment
 * definition. checkRules then writes either the null marker or the separator-expanded value.
 * Parsing runs the other way: encodeValue empties the field and hands the input to applyRuleTo,
 * which sets null or stores the compressed text. Path and index lookups walk the parent links and
 * cache their results in cachedPath and pathIndexes.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

import java.util.HashMap;

final class PrimitiveElement
extends AbstractMessageElement
implements PrimitiveItem
{
	// private data
	private PcfDocument schema;
	private String value;
	/**
	 * Filled by appendPath the first time a path is built and cleared again by initialize.
	 */
	private	String cachedPath;
	/**
	 * Separates an explicit null from an empty field, since setNull and setEmpty both store "" as
	 * the value.
	 */
	private boolean nullFlag;
	private MetaData metaData;

	/**
	 * Built lazily by getIndexes and never cleared in this class.
	 */
	private IntList pathIndexes;

	// constructor
	PrimitiveElement(PcfDocument schema, AbstractMessageElement pParent, int initIndex) 
    	{
    		super(pParent, initIndex);
    			this.schema = schema; 
    			nullFlag = false;
    			metaData = new MetaData();
    			metaData.choiceGroup = false;
    			metaData.dataType = 4;
    			metaData.hidden = false;
    			metaData.maxLength = 0;
    			metaData.maxRepeat = 1;
    			metaData.minLength = 0;
    			metaData.minRepeat = 0;
    			// The generated name is one-based, so initIndex 0 gives "Field1".
    			metaData.name = "Field" + (initIndex + 1);
    			metaData.numChildren = 0;
    			metaData.pMetaElement = null;
    			metaData.required = false;
    			metaData.type = 0;
    	}

	final BitWriter getSeparators()
    	{
    		return parent.getSeparators();
	};
	final void clearSeparatorValues(BitWriter encoder)
	{
	}

	public final MessageElement appendElement(String values)
	{
		throw new IllegalOperationException("appendElement() can only be called on repeating items");
	}
	public final MessageElement appendElement()
	{
		throw new IllegalOperationException("appendElement() can only be called on repeating items");
	}
	public final void removeAllElements()
	{
		throw new IllegalOperationException("removeAllElements() can only be called on repeating items");
	}
	public final void removeElementAt(int index)
	{
		throw new IllegalOperationException("removeElementAt() can only be called on repeating items");
	}

	// MessageElement implementation
	public final MessageElement getElementAt(int index)	
	{ 
		throw new IllegalOperationException("getElementAt() cannot be called on primitive fields");
	}
	public final MessageElement getElementAt(String key)
	{ 
		throw new IllegalOperationException("getElementAt() cannot be called on primitive fields");
	}
	public final int getElementCount()
	{ 
		return 0; 
	}
	public final MessageElement Clone()
	{ 
		// The copy gets no parent and index 0, shares the same schema, copies metadata field by
		// field and takes a fixed name instead of the source's name.
		PrimitiveElement newElement = new PrimitiveElement(schema, null, 0);
		newElement.metaData.choiceGroup = metaData.choiceGroup;
		newElement.metaData.dataType = metaData.dataType;
		newElement.metaData.hidden = metaData.hidden;
		newElement.metaData.maxLength = metaData.maxLength;
		newElement.metaData.maxRepeat = metaData.maxRepeat;
		newElement.metaData.minLength = metaData.minLength;
		newElement.metaData.minRepeat = metaData.minRepeat;
		newElement.metaData.numChildren = metaData.numChildren;
		newElement.metaData.pMetaElement = metaData.pMetaElement;
		newElement.metaData.required = metaData.required;
		newElement.metaData.type = metaData.type;
		newElement.value = value;
		newElement.nullFlag = nullFlag;
		newElement.metaData.name = "Field1";
		return newElement;
	}
	/**
	 * Because isEmpty excludes null fields, a field set to null counts as present.
	 */
	public final boolean isPresent() { return !isEmpty(); }
	public final void setEmpty()
	{
		value = "";
		nullFlag = false;
	}
	public final boolean isEmpty()
	{
		// Empty means no text and not null: value "" with nullFlag false is empty, while value ""
		// with nullFlag true is not.
		return (value == null || value.equals("")) && !nullFlag;
	}
	public final void setNull()
	{
		// The stored text becomes "", so getValue on a null field returns "" rather than null.
		value = "";
		nullFlag = true;
	}
	public final boolean isNull()
	{
		return nullFlag;
	}
	public final int getNodeType() { return 0; }
	public final String getName() { return metaData.name; }
	public final String setEncodedValue(String param)
    	{
		return encodeValue(param, new ValidationErrorMap());
	}
	public final StringBuffer encodeBuffer()
	{
		// Each call builds a fresh encoder and clears its output, so the buffer holds only this
		// field's encoding; no label mode and no expected delimiters are passed.
		BitWriter root = newEncoder();
		root.resetOutput();
		checkRules(root, false, null);
		return root.getOutputBuffer();
	}
	protected final BitWriter newEncoder()
	{
		// copy the separators and set them up for the segment
		BitWriter parsedSegRoot = new BitWriter(getSeparators());
		parsedSegRoot.resetAll(true, true);
		setSeparatorForSegment(parsedSegRoot, this.getSegmentDef(), null, 0);
		return parsedSegRoot;
	}
	public final void setValue(String value)
	{
		this.value = value;
		nullFlag = false;
	}
	public final void setValue(byte[] value)
	{
		throw new IllegalOperationException("setValue(byte[]) can only be called on primitive binary fields");
	}
	public final String getValue()
	{
		return value;
	}
	final String getLabel()
	{
		return value;
	}
	public final byte[] getBinaryValue()
	{
		throw new IllegalOperationException("getBinaryValue() can only be called on primitive binary fields");
	}
	public final ElementCollection getElementCollection(String s)
	{
		throw new BadParameterException("getElementCollection() cannot be called on primitive fields");
	}
	public final MessageElement getParent()
	{
		if(null != parent) return (MessageElement) parent;
		throw new IllegalOperationException("Component has no parent");
	}
	public final MetaData getMetaData()
	{
		return metaData;
	}
	public final int getSegmentNumber()
	{
		return parent.getSegmentNumber();
	}
	public final int getSegmentNumberInMessage()
	{
		return parent.getSegmentNumberInMessage();
	}
	public final boolean getUserData(String key, StringBuffer value)
	{
		return(false);
	}

	final boolean hasIndex(int index)
	{
		return(false);
	}
	/**
	 * When the encoder is incomplete, the expanded text is checked before writing; otherwise it is
	 * appended directly.
	 */
	final boolean checkRules(BitWriter root, boolean getlabel, int [] expectedDelim)
	{
  		// a null value writes the null marker
  		if (nullFlag)
		{
    			// Separator slot 2 holds the null marker, the same slot that applyRuleTo compares
    			// incoming text against.
    			root.appendText(root.getSeparatorText(2));
    		}
  		else 
  		{
			// ensure data fits within separator context
    			String result = root.expandSeparators(value);

    			// validate the data
			if (root.isIncomplete())	  
    		  		root.writeChecked(root.checkValue(this, result), this);
 			else
				root.appendText(result);
  		}
  		// Always reports success; failures surface only through the writer's own checks.
  		return true;
  	};
	final boolean applyRuleTo(ParseInput parseRoot, ValidationErrorMap validationErrors, Options context)
	{
		BitWriter inputSeps = getSeparators();
  		// The separators come from the parent chain, not from a fresh encoder, so parsing uses the
  		// parent's current separator state.
  		String tmp = parseRoot.getCurrent();

    		// check data
		if (inputSeps.isIncomplete()) inputSeps.checkValue(this, tmp);
	
		// check for null
		if(inputSeps.isOpen(2) &&
	 	 tmp.equals(inputSeps.getSlotText(2)))
			setNull();
		else
  			// translate separators to internal mode
			value = inputSeps.compressSeparators(tmp);
  		// Always returns true whether the input was null or data.
  		return true;
	}

	final int findChildIndex(String childName, int startIndex, boolean caseSensitive)
	{
		// not meaningful for primitive
		throw new IllegalOperationException("Cannot count fields");
	}
	final int countSegments(boolean allowNulls)
	{
		// not meaningful for primitive
		throw new IllegalOperationException("Cannot count fields");
	}
	final int countFields(boolean requirePresent)
	{
		// not meaningful for primitive
		throw new IllegalOperationException("Cannot count fields");
	}
	final int countRepeats(boolean allowNulls)
	{
		// not meaningful for primitive
		throw new IllegalOperationException("Cannot count fields");
	}
	/**
	 * Only a detached root returns false; a field with any parent reports that repeats are
	 * possible.
	 */
	final boolean hasRepeats()
	{
		// repeats can occur if this is not the root
		return(parent != null);
	}
	final AbstractMessageElement attach(AbstractMessageElement parent)
	{
		// The clone is re-parented, and its name is cleared so it no longer carries the clone's
		// fixed name.
		AbstractMessageElement newElement = (AbstractMessageElement) this.Clone();
		newElement.parent = parent;
		((PrimitiveElement)newElement).metaData.name = null;
		return newElement;
	}

	public final ValidationErrorCollection validateWithErrorsOnly()	
	{
		return collectValidation(false); 
	}
	public final ValidationErrorCollection validate()
	{
		return collectValidation(true);
	}
	final void validateInto(BitWriter encoder, ValidationErrorCollection collection, boolean status, boolean errorsOnly)
	{ 
		// nop
	}
	final ValidationErrorCollection collectValidation(boolean status)
	{
		BitWriter encoder = newEncoder();
		ValidationErrorCollection retval = new ValidationErrorCollection();
        	// errorsOnly is true when the element is unchanged; validateInto does nothing here, so
        	// the returned collection stays empty.
        	validateInto(encoder, retval, status, !isChanged());
        	return(retval);
	}
	final String encodeValue(String param, ValidationErrorMap errorCollection)
	{
		// reset to empty value
	    	setEmpty();

		// build data reader and parse into bottom up structure
		TextCursor tmp = new TextCursor(param);
    		// setEmpty runs first, so no earlier value or null flag survives a parse.
    		applyRuleTo(tmp, errorCollection, new Options());

		// normalize output data to label
		String label = tmp.getCurrent();
		// The result is the cursor's current text, not the compressed value stored in the field.
		return label;
	}
	
	final MessageSetDef getSegmentDef()
	{
		// A primitive element always uses the first segment definition in the schema.
		return schema.segments[0];
	}
	final void removeFromMap(HashMap errors)
	{
		errors.remove(this);
	}
	final void initialize()
	{
		cachedPath = null;
	}
	final StringBuffer appendPath(StringBuffer buf)
	{
		if(null == cachedPath)
		{
			parent.appendPath(buf);
			// The slash is added only after a non-empty parent path: a parent path "MSH/3" gives
			// "MSH/3/Field1", and an empty parent path gives "Field1".
			if(buf.length() > 0) buf.append('/');
			buf.append(getName());
			// The cache stores the whole buffer, including any text the caller already had in buf.
			cachedPath = buf.toString();
		}
		else buf.append(cachedPath);
		return buf;
	}
	public final String getPath()
	{
		if(null == cachedPath)
		{
			StringBuffer s = appendPath(new StringBuffer());
			if(null == cachedPath)
			{
				// object not attached
				return s.toString();
			}
		}
		return cachedPath;
	}
	public final IntList getIndexes()
	{
		if(null == pathIndexes)
		{
			pathIndexes = new IntList();
			AbstractMessageElement p = this;
			do
			{
				// Indexes are collected from this element up to, but not including, the nearest
				// SegmentElement, then reversed. For example, field index 2 under component index
				// 1 gives [2,1], which becomes [1,2].
				pathIndexes.add_back(p.index);
				p = p.parent;
			} while((p != null) && !(p instanceof SegmentElement));
			pathIndexes.reverseList();
		}
		return pathIndexes;
}


	public final SegmentElement getTarget()
	{
		// The search starts at the parent and returns the closest SegmentElement ancestor, or null
		// if the chain ends without one.
		AbstractMessageElement p = this.parent;
		do
		{
			if(p instanceof SegmentElement) return (SegmentElement) p;
			p = p.parent;
		} while(p != null);
		return null;
	}

};
