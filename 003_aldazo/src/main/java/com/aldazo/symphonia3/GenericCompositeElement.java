/*
 * Represents a composite value whose layout is not known from a schema. It is built by splitting
 * text at a delimiter into child elements, and it nests further composites when a child's text
 * contains the next separator level. Parsing runs through encodeValue and applyRuleTo, which fill
 * the children list. Encoding (checkRules), validation (validateInto) and error collection then
 * walk the same list in order. The BitWriter in encoder supplies separators and is pushed down to
 * the children; each traversal enters a group with this element's delimiter and pops it when done.
 * Null list slots mark empty positions and become primitives only when accessed by index.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.StringUtils;

import java.util.ArrayList;

final class GenericCompositeElement extends AbstractMessageElement implements CompositeItem
{
	/**
	 * segments[0] of this schema is used as the segment definition whenever separators are set up
	 * here.
	 */
	private PcfDocument schema;
	/**
	 * Entries are AbstractMessageElement or null; a null marks a position that held no text but
	 * still counts toward getElementCount and encoding.
	 */
	private ArrayList children;
	private MetaData metaData;
	/**
	 * Separator code for this level; nested composites get the code that mapCode returns for it.
	 */
	private	int	delimiter;
	/**
	 * Path text cached by appendPath and cleared by initialize.
	 */
	private	String	cachedPath;
	protected BitWriter encoder;

	// constructor
	GenericCompositeElement(PcfDocument schema, AbstractMessageElement pParent, int initIndex, BitWriter encoder, int delimiter) 
    	{    		super(pParent, initIndex); 
    			// The defaults describe an optional, non-repeating item; the name is one-based, so
    			// index 0 yields Field1.
    			this.schema = schema; 
    			this.delimiter = delimiter;
    			this.encoder = encoder; 
    			children = new ArrayList(); 
    			metaData = new MetaData();
    			metaData.name = "Field" + (initIndex + 1);
    			metaData.choiceGroup = false;
    			metaData.dataType = -1;
    			metaData.hidden = false;
    			metaData.maxLength = 0;
    			metaData.maxRepeat = 1;
    			metaData.minLength = 0;
    			metaData.minRepeat = 0;
    			// This is always 0 here because the list was just created; getMetaData refreshes
    			// it.
    			metaData.numChildren = children.size();
    			metaData.pMetaElement = null;
    			metaData.required = false;
    			metaData.type = 1;
    	}

	final BitWriter getSeparators()
    	{
    		return encoder;
	}
	
	/**
	 * Replaces the separator set here and in every non-null descendant, so the whole subtree uses
	 * the same separators.
	 */
	final void clearSeparatorValues(BitWriter encoder)
	{
	    this.encoder = encoder;
		for(int i = 0; i < children.size(); i++)
			if(children.get(i) != null)
          	((AbstractMessageElement)children.get(i)).clearSeparatorValues(encoder);
	}

	public final MessageElement appendElement()
	{
		throw new IllegalOperationException("appendElement() can only be called on repeating items");
	}
	public final MessageElement appendElement(String values)
	{
		throw new IllegalOperationException("appendElement() can only be called on repeating items");
	}
	public final void removeAllElements()
	{
		children.clear();
	}
	public final void removeElementAt(int index)
	{
        	// check size
        	if(index < 0) throw new BadParameterException("Specified index " + index + " is less than zero");
        	if(index >= children.size()) throw new BadParameterException("Specified index " + index + " is too high");
        	// remove element
        	children.remove(index);
    	}

	// MessageElement implementation
	public final MessageElement getElementAt(int index)
	{
		if(index < 0) throw new BadParameterException("Specified index " + index + " is less than zero");
        	if(index >= children.size()) throw new BadParameterException("Specified index " + index + " is too high");
		// A null slot is replaced permanently by a new PrimitiveElement at that index on first
		// access.
		if(children.get(index) == null) children.set(index, new PrimitiveElement(schema, this, index));
		return (MessageElement) children.get(index);
	}
	public final MessageElement getElementAt(String path)
    	{
        	// check for empty / null path
        	if((null == path) || (path.length() == 0)) throw new BadParameterException("Specified path is null or empty");
		// A leading bracket selects by position: "[2]" returns child 2, and any text after the
		// bracket, such as "[0]" in "[2][0]", is resolved on that child.
		if((path.length() != 0) && (path.startsWith("[")))
		{
			// bracket index, parse it
			int bexp = path.indexOf("]");
			if(bexp == -1) throw new BadParameterException("Specified index " + path + " is missing ending square bracket");
			String indexstr = path.substring(1, bexp);
			int firstNotNumeric = StringUtils.findFirstNotOf(indexstr, "0123456789", 0);
			// Only digits pass, so signs and negatives are rejected here; a digit string beyond
			// int range makes parseInt throw NumberFormatException rather than
			// BadParameterException.
			if(firstNotNumeric != -1) throw new BadParameterException("Specified index " + indexstr + " is not a number");
			int index = Integer.parseInt(indexstr);
			if(bexp < (path.length() - 1))
			{
				// still more of path left
				indexstr = path.substring(bexp + 1);
				return (MessageElement) getElementAt(index).getElementAt(indexstr);
			}
			else return (MessageElement) getElementAt(index);
		}
		String next = "";
		// Splits at the first '.', '/' or '['; a dot or slash is dropped but a bracket stays in
		// the remainder, so "Field2.Field1" gives child "Field2" and next "Field1", while
		// "Field2[0]" gives next "[0]".
		int firstpathop = StringUtils.findFirstOf(path, "./[");
		String childname;
		if(firstpathop == -1) childname = path;
		else
		{
			childname = path.substring(0, firstpathop);
			if(path.charAt(firstpathop) != '[')
				firstpathop++;
			next = path.substring(firstpathop);
		}
		// The pseudo-name "(parent)", matched in any case, climbs one level; at the root it is
		// treated as an ordinary child name.
		if(parent != null && childname.equalsIgnoreCase("(parent)"))
		{
			if(next.length() > 0)
				return (MessageElement) parent.getElementAt(next);
			return (MessageElement) parent;
		}

		// see if it's one of our children
	        for(int i=0; i < this.children.size(); i++)
          	{
			// Uses the index accessor, so null slots become primitives during the search; the
			// first case-insensitive name match wins.
			MessageElement test = getElementAt(i);
          		if(childname.equalsIgnoreCase(test.getName()))
            		{
				if(next.equals(""))
					return test;
				return (MessageElement) test.getElementAt(next);
			}
         	}

		// child was not found
		throw new BadParameterException("Child " + childname + " not found in unknown composite " + getName());
	}
	public final int getElementCount()
	{
		return children.size();
	}
	public final MessageElement Clone()
	{
		// The copy is detached (no parent, index 0) but shares this metaData object; children are
		// copied through attach so that each copy points at the new element.
		GenericCompositeElement newElement = new GenericCompositeElement(schema, null, 0, getSeparators(), delimiter);
		newElement.metaData = metaData;
		newElement.children = new ArrayList(children.size());
		for(int i = 0; i < children.size(); i++)
		{
			newElement.children.add(children.get(i) == null ? null : ((AbstractMessageElement)children.get(i)).attach(newElement));
		}
		return newElement;
	}
	public final boolean isPresent() { return !isEmpty(); }
	public final void setEmpty() { removeAllElements(); }
	public final boolean isEmpty()
	{		
		// Null slots count as empty, so a composite with no children or only null children is
		// empty.
		for(int i = 0; i < children.size(); i++)
		{
			if((children.get(i) != null) && !((AbstractMessageElement)children.get(i)).isEmpty())
				return false;
		}
		return true;
	}
	public final void setNull()
	{
		// Only the first child carries the null marker, and the rest are dropped so that isNull,
		// which needs exactly one child, can see it; with no children nothing happens.
		if(children.size() != 0)
		{
			// NULL is only on first child
			((MessageElement)getElementAt(0)).setNull();
			// remove any additional children that have been allocated
			while(children.size() != 1) children.remove(1);
		}
	}
	public final boolean isNull()
	{
		// True only when exactly one non-null child exists and that child reports null.
		if(children.size() == 1 && children.get(0) != null)
			return ((AbstractMessageElement)children.get(0)).isNull();
		return false;
	}
	public final int getNodeType() { return 1; }
	public final String getName() { return metaData.name; }
	public final String setEncodedValue(String param)
    	{
		// ensure root separators
		BitWriter root = getSeparators();
		// Resets the shared separator set, installs the first segment's separators, then reparses
		// param; errors found are gathered in a local map that is not returned.
		root.resetAll(true, true);
		
		// set separators for the segment
		setSeparatorForSegment(encoder, getSegmentDef(), null, 0);

		// parse input and replace original data
		ValidationErrorMap validationErrors = new ValidationErrorMap();
		String label = encodeValue(param, validationErrors);
		return label;	
	}
	final StringBuffer encodeToBuffer(boolean getlabel)
	{
		BitWriter root = buildEncoder();
		// The writer from buildEncoder is cleared of earlier output before checkRules writes every
		// child into it.
		root.resetOutput();
		checkRules(root, getlabel, null);
		return root.getOutputBuffer();
	}
	protected final BitWriter buildEncoder()
	{
		BitWriter root = new BitWriter(getSeparators());
		root.resetAll(true, true);
		// When the segment defines no root separators, the nearest ErrorRecovery ancestor writes
		// what precedes this element; if there is no such ancestor, the writer is left just reset.
		if(getSegmentDef().rootCount == 0)
        	{
            		// no root separators, let the enclosing ErrorRecovery write into the encoder
            		AbstractMessageElement myparent = parent;
            		while(myparent != null)
            		{
                		if(myparent instanceof ErrorRecovery)
                		{
                    			((ErrorRecovery) myparent).writeChildrenBefore(null, root);
                    			break;
                		}
                		myparent = myparent.parent;
            		}
        	}
        	else
  			setSeparatorForSegment(root, this.getSegmentDef(), null, 0);
		return root;
	}
	public final StringBuffer encodeBuffer()
	{
		return encodeToBuffer(false);
	}
	final String getLabel()
    	{
		StringBuffer buf = encodeToBuffer(true);
        	return buf.toString();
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
	public final byte[] getBinaryValue()
	{
		throw new IllegalOperationException("getBinaryValue() can only be called on primitive binary fields");
	}
	public final ElementCollection getElementCollection(String path)
	{
		// check for null
		if(path == null) throw new BadParameterException("Specified path is null");

		ElementCollection retcol = new ElementCollection();

		// handle bracket index
		if((path.length() != 0) && (path.startsWith("[")))
		{
			// loop through array or special case index
			int bexp = path.indexOf("]");
			if(bexp == -1) throw new BadParameterException("Specified index " + path + " is missing closing square bracket");

			// get end of this segment
			String indexstr = path.substring(1, bexp);
			if(indexstr.equals("*"))
			{
				if(bexp < (path.length() - 1))
				{
					// still more of path left
					indexstr = path.substring(bexp + 1);
					for(int i = 0; i < children.size(); i++)
						retcol.addAll(getElementAt(i).getElementCollection(indexstr));
				}
				else
				{
					for(int i = 0; i < children.size(); i++)
						retcol.add(getElementAt(i));
				}
				return(retcol);
			}
			int firstNotNumeric = StringUtils.findFirstNotOf(indexstr, "0123456789", 0);
			if(firstNotNumeric != -1) throw new BadParameterException("Specified index " + indexstr + " is invalid");
			int index = Integer.parseInt(indexstr);

			if(bexp < (path.length() - 1))
			{
				// still more of path left
				indexstr = path.substring(bexp + 1);
				retcol.addAll(getElementAt(index).getElementCollection(indexstr));
			}
			else
				retcol.add(getElementAt(index));
		}
		else
		{
			// split the path into this segment and the rest
			String next = "";
			int firstpathop = StringUtils.findFirstOf(path, "./[");
			String childname;
			if(-1 == firstpathop) childname = path;
			else
			{
				childname = path.substring(0, firstpathop);
				if(path.charAt(firstpathop) != '[')
					firstpathop++;
				next = path.substring(firstpathop);
			}

			// handle asterisk
			if(childname.equals("*"))
			{
				for(int i = 0; i < children.size(); i++)
				{
					if(next.equals("")) retcol.add(getElementAt(i));
					else retcol.addAll(getElementAt(i).getElementCollection(next));
				}
				return(retcol);
			}
			MessageElement e = getElementAt(childname);		
			if (next.equals("")) retcol.add(e);
			else retcol.addAll(e.getElementCollection(next));
		}
		return(retcol);
	}
	public final MessageElement getParent()
	{
		if(null != parent) return (MessageElement) parent;
		throw new IllegalOperationException("Component has no parent");
	}
	public final MetaData getMetaData()
	{
		metaData.numChildren = children.size();
		return metaData;
	}
	public final int getSegmentNumber()
	{
		// Delegates to the parent, so the parent must be set.
		return parent.getSegmentNumber();
	}
	public final int getSegmentNumberInMessage()
	{
		return parent.getSegmentNumberInMessage();
	}
	public final boolean getUserData(String key, StringBuffer value)
	{
		// Always false; no user data is kept for this element.
		return(false);
	}

	final boolean hasIndex(int index)
	{
		return(false);
	}
	final boolean checkRules(BitWriter root, boolean getlabel, int [] expectedDelim)
	{
		// A separator push precedes every child after the first, null slots included, so n
		// children produce n-1 separators and empty positions keep their place. The group opened
		// here is closed by popStack, and the method always returns true.
		root.enter(delimiter, "", false);
		for (int i=0; i < children.size(); i++)
		{
			if (i != 0)
			{
				root.pushSeparator(112);
			}
			if (children.get(i) != null)
			  ((AbstractMessageElement)children.get(i)).checkRules(root, getlabel, expectedDelim);
		}
		root.popStack();
		return true;
	}
	final boolean applyRuleTo(ParseInput parseRoot, ValidationErrorMap validationErrors, Options context)
	{
  		AbstractMessageElement childItem;
	    	BitWriter sep2 = getSeparators();
		// The one-element array lets matchOutput report which delimiter ended each piece; the loop
		// repeats while that value equals this level's delimiter, so it stops only after
		// matchOutput stores another value.
		int [] expectedDelim = new int[1];
		expectedDelim[0] = delimiter;

		// open sub-parse context using current separators
  		sep2.enter(delimiter, null, false);

		// get list of children in this item
	    	while (expectedDelim[0] == delimiter)
	    	{
			// determine item data
			String data = sep2.matchOutput(parseRoot, 0, false, false, expectedDelim, null);

			// check if child is non-null
	      		int lendata = data.length();
			// Empty pieces become null slots. Non-empty pieces get a child chosen by createChild
			// and are parsed from their own cursor, so nested text is parsed recursively.
			if (lendata != 0)
			{
				childItem = createChild(data);
				TextCursor tmp = new TextCursor(data);
				childItem.applyRuleTo(tmp, validationErrors, context);
				children.add(childItem);
			}
			else
		  		children.add(null);

			// trim separator
			parseRoot.startsWith(sep2.getSeparatorText(delimiter));
		}
		// pop separators
		sep2.popStack();
		return true;
	}

	private final AbstractMessageElement createChild(String data)
 	{
		BitWriter sep2 = getSeparators();
 		// A nested composite is made only when the mapped code is at most 9 and the piece contains
 		// that code's separator text; otherwise the child is a primitive. The child's index is the
 		// current list size, which is its position once appended.
 		int delim = sep2.mapCode(delimiter, 16);
 		if ((delim > 9) || (data.indexOf(sep2.getSeparatorText(delim)) == -1))
   			return new PrimitiveElement( schema, this, children.size());
 		else
  			return new GenericCompositeElement( schema, this, children.size(), sep2, delim);
 	}
 	
	final int findChildIndex(String childName, int startIndex, boolean caseSensitive)
	{
		// not meaningful for composite
		throw new IllegalOperationException("Cannot count composites");
	}
	final int countSegments(boolean allowNulls)
	{
		// not meaningful for composite
		throw new IllegalOperationException("Cannot count composites");
	}
	final int countFields(boolean requirePresent)
	{
		// not meaningful for composite
		throw new IllegalOperationException("Cannot count composites");
	}
	final int countRepeats(boolean allowNulls)
	{
		// not meaningful for composite
		throw new IllegalOperationException("Cannot count composites");
	}
	final boolean hasRepeats()
	{
		// repeats can occur if this is not the root
		return(parent != null);
	}
	final AbstractMessageElement attach(AbstractMessageElement parent)
	{
		// Deep copy under the given parent that keeps this index and shares the metaData object
		// and the separator set with this element.
		GenericCompositeElement newElement = new GenericCompositeElement(schema, parent, index, getSeparators(), delimiter);
		newElement.metaData = metaData;
		newElement.children = new ArrayList(children.size());
		for(int i = 0; i < children.size(); i++)
		{
			newElement.children.add(children.get(i) == null ? null : ((AbstractMessageElement)children.get(i)).attach(newElement));
		}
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
	final void validateInto(BitWriter root, ValidationErrorCollection collection, boolean status, boolean errorsOnly)
	{
		// open a group for this composite
		root.enter(delimiter, "", false);

		// validate the children
		for (int i=0; i < children.size(); i++)
    		{
        		// skip children that were never set
        		AbstractMessageElement child = (AbstractMessageElement) children.get(i);
        		if (child != null)
            			child.validateInto(root, collection, status, errorsOnly);
    		}

    		// pop group
    		root.popStack();
	}
	final ValidationErrorCollection collectValidation(boolean allErrors)
    	{
		BitWriter encoder = buildEncoder();
		ValidationErrorCollection retval = new ValidationErrorCollection();
        	// Passes !isChanged() as errorsOnly, so an unchanged element is checked for errors
        	// only, while allErrors becomes the status flag.
        	validateInto(encoder, retval, allErrors, !isChanged());
        	return(retval);
	}
	final String encodeValue(String param, ValidationErrorMap validationErrors)
	{
		// reset to empty value
	    	setEmpty();

		// build data reader and parse into bottom up structure
		TextCursor tmp = new TextCursor(param);
    		// setEmpty has cleared the children, so applyRuleTo appends into an empty list; the
    		// returned text is whatever the cursor reports as current after parsing.
    		applyRuleTo(tmp, validationErrors, new Options());

		// normalize output data to label
		String label = tmp.getCurrent();
		return label;
	}

	final MessageSetDef getSegmentDef()
	{
		// Always the schema's first segment, wherever this element sits.
		return schema.segments[0];
	}
	final void collectErrors(ValidationErrorMap e)
	{
		// Removes this element's own error first, then lets each non-null descendant remove its
		// own.
		e.removeError(this);
		for(int i = 0; i < children.size(); i++)
		{
			AbstractMessageElement child = (AbstractMessageElement)children.get(i);
			if(child != null)
				child.collectErrors(e);
		}
	}
	final void initialize()
	{
		cachedPath = null;
		for(int i = 0; i < children.size(); i++)
		{
			if(children.get(i) != null)
				((AbstractMessageElement)children.get(i)).initialize();
		}
	}
	final StringBuffer appendPath(StringBuffer buf)
	{
		// The first call builds the parent's path, adds "/" only if the buffer is non-empty, then
		// appends this name. It caches the whole buffer, including any text the buffer held on
		// entry, and needs a parent.
		if(null == cachedPath)
		{
			parent.appendPath(buf);
			if(buf.length() > 0) buf.append("/");
			buf.append(getName());
			cachedPath = buf.toString();
		}
		else buf.append(cachedPath);
		return buf;
	}

	public final AbstractMessageElement [] getItems()
	{
		// The array keeps null slots, one entry per position.
		AbstractMessageElement [] returnValue = new AbstractMessageElement[children.size()];
		returnValue = (AbstractMessageElement[]) children.toArray(returnValue);
		return returnValue;
	}
};
