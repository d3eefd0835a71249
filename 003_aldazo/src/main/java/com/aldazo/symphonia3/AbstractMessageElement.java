package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

/**
 * Internal use.  Base implementation of MessageElement.
 *
 */
abstract class AbstractMessageElement implements MessageElement
{
    /**
     * The node type identifier for a message
     */
    static final int KIND_MESSAGE = 0;

    /**
     * The node type identifier for a message segment
     */
    static final int KIND_SEGMENT = 1;

    /**
     * The node type identifier for a composite field
     */
    static final int KIND_COMPOSITE = 2;

    /**
     * The node type identifier for a field
     */
    static final int KIND_FIELD = 3;

    /**
     * The node type identifier for a segment group
     */
    static final int KIND_GROUP = 4;

    /**
     * The name of the parent backlink node
     */
    protected static final String PARENT_LABEL = "(parent)";

    /**
     * The number a count field holds for the field it counts; a malformed count reads none
     */
    static int countOf(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected AbstractMessageElement parent;

    protected int index;

    /**
     * Initializes the AbstractMessageElement object
     *
     * @param parent a reference to the parent element
     *
     * @param index the index of the element within its parent
     */
    protected AbstractMessageElement(AbstractMessageElement parent, int index)
    {
        super();
        this.parent = parent;
        this.index = index;
    }

    /**
     * Creates a new, uninitialized AbstractMessageElement object
     */
    protected AbstractMessageElement()
    {
        super();
    }

    /***********************************************************************************************
     *  Package-private methods - implemented by subclasses                                        *
     **********************************************************************************************/

    abstract int findChildIndex(String path, int starting, boolean fuzzyHint);

    abstract int countSegments(boolean nearest);

    abstract int countFields(boolean nearest);

    abstract int countRepeats(boolean nearest);

    abstract boolean hasRepeats();

    void collectErrors(ValidationErrorMap map)
    {
    }

    boolean visitChild(AbstractSegment node, int index, ValidationErrorMap errors)
    {
        return false;
    }

    boolean isIndexValid(int rootIndex)
    {
        return false;
    }

    double getNumberAt(int index)
    {
        throw new IllegalOperationException("Internal error");
    }

    String getStringAt(int index)
    {
        throw new IllegalOperationException("Internal error");
    }

    boolean getFlagAt(int index)
    {
        throw new IllegalOperationException("Internal error");
    }

    boolean matchesIndexes(IntList indexes, int current)
    {
        return false;
    }

    abstract boolean hasIndex(int index);

    /**
     * Attaches parent backlinks using the given parent
     * @param p the parent element
     */
    abstract AbstractMessageElement attach(AbstractMessageElement p);

    public final Object clone()
    {
        return Clone();
    }

    abstract StringBuffer appendPath(StringBuffer path);

    abstract String getLabel();

    boolean checkRules(BitWriter writer, boolean withSeparators, int[] indexValue)
    {
        throw new IllegalOperationException("Internal error");
    }

    boolean checkRulesWith(boolean su, BitWriter writer, boolean changed, int[] indexValue)
    {
        throw new IllegalOperationException("Internal error");
    }

    abstract void validateInto(BitWriter errorCodes, ValidationErrorCollection errors,
                               boolean includeHidden, boolean si);

    abstract ValidationErrorCollection collectValidation(boolean recurse);

    /**
     * Maps to MessageElement.getPath()
     */
    public String getPath()
    {
        return appendPath(new StringBuffer()).toString();
    }

    /**
     * Returns a String representation of the value presented by the
     * receiver (MessageElement)
     *
     * @return the value
     */
    public final String toString()
    {
        return getValue();
    }

    /**
     * Initializes the MessageElement
     */
    abstract void initialize();

    /**
     * Returns the encoded form built by appendEncoded as a new String
     *
     * @return the encoded value as a new String
     */
    final String getEncodedString()
    {
        return new String(appendEncoded(new StringBuffer()));
    }

    StringBuffer appendEncoded(StringBuffer dest)
    {
        return dest;
    }

    String encodeValue(String src, ValidationErrorMap errors)
    {
        return src;
    }

    /**
     * Applies the rules of the given segment definition to the element
     *
     * @param value reference to a SegmentDef containing the rules
     */
    void applyRules(SegmentDef value)
    {
    }

    /**
     * Applies rules from the given value source, recording errors in the map
     *
     * @param rootSet the source of the values to check
     *
     * @param errors the map to which errors found are added
     *
     * @param flags parse flags
     */
    abstract boolean applyRuleTo(ParseInput rootSet, ValidationErrorMap errors, Options flags);

    boolean isTracking()
    {
        if (parent != null)
            return parent.isTracking();
        else
            return false;
    }

    void setTracking(boolean value)
    {
        if (parent != null)
            parent.setTracking(value);
    }

    boolean isChanged()
    {
        if (parent != null)
            return parent.isChanged();
        else
            return false;
    }

    void setChanged(boolean value)
    {
        if (parent != null)
            parent.setChanged(value);
    }

    abstract void clearSeparatorValues(BitWriter separators);

    final void removeSeparatorsExcept(SegmentDef segment, Descriptor desc)
    {
        for (int i = 0; i < segment.owner.rootCount; i++)
        {
            if (segment.children[i].name.equals(desc.getName()))
                return;
            else
                getSeparators().applyPrefix(segment.children[i].name);
        }
    }

    /**
     * Marks the separators of the root children of the set's first segment definition
     * that precede the child named by <code>desc</code>.
     *
     * @param writer a reference to the BitWriter holding the separators
     *
     * @param set the parent set for the current element
     *
     * @param desc a reference to the definition of the child in question
     */
    protected final void removeOtherSeparators(BitWriter writer, MessageSetDef set, Descriptor desc)
    {
        setSeparatorForSegment(writer, set, desc, -1);
    }

    /**
     * Marks the separators of the root children of the set's first segment definition
     * that precede the child named by <code>desc</code>.  If index is greater than 0,
     * the repeat index is then set for <code>desc</code>.
     *
     * @param writer a reference to the BitWriter holding the separators
     *
     * @param set the parent set for the current element
     *
     * @param desc a reference to the definition of the child in question, or null
     *
     * @param index the repeat index, or -1 if none should be set
     */
    protected final void setSeparatorForSegment(BitWriter writer, MessageSetDef set,
                                                Descriptor desc, int index)
    {
        if (set.messageCount != 0)
        {
            SegmentDef prototype = set.messages[0];
            for (int i = 0; i < set.rootCount; i ++)
            {
                if ((null != desc) &&
                    (prototype.children[i].name.equals(desc.getName())))
                {
                    if (index > 0)
                        writer.setRepeatIndex(desc, index);

                    return;
                }
                else
                {
                    writer.markPrefix(prototype.children[i].name);
                }
            }
        }
    }

    /**
     * Gets a value indicating whether a root child of the set's first segment
     * definition refers to the specified definition
     *
     * @param set a reference to the MessageSetDef to search
     *
     * @param desc a reference to the definition being sought
     *
     * @return true if a root child refers to desc, otherwise false
     */
    protected final boolean hasSeparatorFor(MessageSetDef set, Descriptor desc)
    {
        if (set.messageCount != 0)
        {
            SegmentDef prototype = set.messages[0];
            for (int i = 0; i < set.rootCount; i ++)
            {
                if (prototype.children[i].composite == desc)
                    return true;
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Gets the separator text at the given index as a String
     *
     * @param index the separator index
     *
     * @return the text value for the separator
     */
    public final String getSeparatorValue(int index)
    {
        return getSeparators().getSeparatorText(index);
    }

    /**
     * Gets the BitWriter instance that determines the source of the separators for the current instance
     *
     * @return a BitWriter instance used to decode separators for the current node or NULL otherwise
     */
    abstract BitWriter getSeparators();

    /**
     * Sets the separator text at the given index and writes it into the field
     * the separator belongs to
     *
     * @param index the separator index
     *
     * @param value the separator text to set
     */
    public final void setSeparatorValue(int index, String value)
    {
        BitWriter writer = getSeparators();
        writer.setSeparatorText(index, value);
        FieldPath path = writer.getSeparatorDef(index);
        int slot = writer.getSeparatorIndex(index);

        if (path.getName().length() != 0)
        {
            int end = 0;
            MessageElement e = this.getElementAt(path.getName());
            if (path.hasIndices())
            {
                try
                {
                    IntList indices = path.getIndices();
                    for (int i = 0; i < indices.size(); i ++)
                        e = e.getElementAt(indices.item(i));
                }
                catch (BadParameterException x)
                {
                }
                catch (IllegalOperationException x)
                {
                }
            }

            if (e instanceof AbstractField)
            {
                AbstractField field = (AbstractField) e;
                // Determine the effective length of the field from the separator
                // set in the BitWriter
                end = slot + 1;
                boolean assigned = false;
                for (int i = 0; i < 22; i ++)
                {
                    if (writer.getSeparatorDef(i).matches(field))
                    {
                        int i2 = writer.getSeparatorIndex(i);
                        if ((i2 > slot) && (!assigned))
                        {
                            end = i2;
                            assigned = true;
                        }
                        else if ((i2 > slot) && (assigned) && (i2 < end))
                        {
                            end = i2;
                        }
                    }
                }

                StringBuffer fb = new StringBuffer(e.getValue());
                if (fb.length() < end)
                    fb.setLength(end);

                for (int i = 0; i < end - slot; i ++)
                    fb.setCharAt(i + slot, value.charAt(i));

                e.setValue(fb.toString());
            }
        }
    }

    /**
     * Returns this element if it is a segment group, otherwise the nearest
     * segment group reachable through repeating ancestors, or null if there is none
     *
     * @return a reference to the segment group or null
     */
    final AbstractMessageElement findGroup()
    {
        if (KIND_GROUP == this.getMetaData().type)
        {
            return this;
        }
        else if (null == this.parent)
        {
            return null;
        }
        else if (KIND_GROUP == this.parent.getMetaData().type)
        {
            return this.parent;
        }
        else
        {
            AbstractMessageElement current = this.parent;
            do
            {
                if (current.hasRepeats())
                {
                    current = (AbstractMessageElement)current.getParent();
                    if (KIND_GROUP == current.getMetaData().type)
                        return current;
                }
                else
                {
                    return null;
                }
            }
            while(true);
        }
    }

    abstract MessageSetDef getSegmentDef();

    /**
     * Gets the number of "Unknown" segments contained in the element; only
     * messages and segment groups support this
     *
     * @return the number of unknown segments contained within the element
     */
    public int getUnknownSegmentCount()
    {
        throw new IllegalOperationException(
                "getUnknownSegmentCount may only be called on messages and segment groups");
    }

    void bindDefinition(SegmentElement to)
    {
    }

    public MessageElement getUnknownSegment(int position)
    {
        throw new IllegalOperationException(
                "getUnknownSegment may only be called on messages and segment groups");
    }

    AbstractMessageElement getChildElement(int index)
    {
        return (AbstractMessageElement)getElementAt(index);
    }

    public final int getValidErrSettingErrType(int errnum)
    {
        if (errnum < ErrorCodes.MinErrorCode)
            throw new BadParameterException("Specified error number " + errnum + " is too low");
        else if (errnum > 1052)
            throw new BadParameterException("Specified error number " + errnum + " is too high");

        BitWriter sep = getSeparators();
        if (null != sep)
            return sep.getErrorCode(errnum);
        else
            return 0;
    }

    public final void setValidErrSettingErrType(int errnum, int errtype)
    {
        if (errnum < ErrorCodes.MinErrorCode)
            throw new BadParameterException("Specified error number " + errnum + " is too low");
        else if (errnum > 1052)
            throw new BadParameterException("Specified error number " + errnum + " is too high");

        BitWriter sep = getSeparators();
        if (null != sep)
            sep.setErrorCode(errnum, errtype);
    }

    /**
     * Gets the index of the element.  Where the definition of the parent (or, for a
     * flattened segment group, of the grandparent) has counters, the counts of the
     * earlier children are added up.
     *
     * @return the index of this element
     */
    public final int getElementIndex()
    {
        if (this.parent != null)
        {
            // The parent is a flattened segment group: count within the grandparent
            if ((this.parent instanceof SegmentGroup)
                    && ((SegmentGroup)this.parent).getDefinition().flattened)
            {
                GroupInfo counts = null;
                int count = 0;
                AbstractMessageElement[] children
                    = ((ItemProvider)this.parent.parent).getItems();

                if (this.parent.parent instanceof MessageComposite)
                {
                    MessageComposite c = (MessageComposite)this.parent.parent;
                    counts = c.getDefinition().groupInfo;
                    count = c.getDefinition().count;
                }
                else
                {
                    SegmentGroup g = (SegmentGroup)this.parent.parent;
                    counts = g.getDefinition().group.expanded;
                    count = g.getDefinition().group.childCount;
                }

                int item = 0;
                int offset = 0;
                while ((item < count) && (children[item] != this.parent))
                {
                    offset += counts.states[item];
                    item ++;
                }

                return offset + index;
            }
            else
            {
                GroupInfo counts = null;
                int count = 0;

                if (this.parent instanceof MessageComposite)
                {
                    MessageComposite c = (MessageComposite)this.parent;
                    counts = c.getDefinition().groupInfo;
                    count = c.getDefinition().count;
                }
                else if (this.parent instanceof SegmentGroup)
                {
                    SegmentGroup g = (SegmentGroup)this.parent;
                    counts = g.getDefinition().group.expanded;
                    count = g.getDefinition().group.childCount;
                }

                if ((null != counts) && (0 != counts.position))
                {
                    AbstractMessageElement[] children
                        = ((ItemProvider)this.parent).getItems();

                    int item = 0;
                    int offset = 0;
                    while ((item < count) && (this != children[item]))
                    {
                        offset += counts.states[item];
                        item ++;
                    }

                    return offset;
                }
            }
        }

        return index;
    }

    void updateRange(int index, int value, boolean incremental)
    {
    }

    /**
     * Gets the context for the current object
     *
     * @return a reference to the ObjectSpillFile object which contains information
     *  about the elements storage context
     */
    protected ObjectSpillFile getContext()
    {
        return parent.getContext();
    }

    abstract StringBuffer encodeBuffer();

    public final String getEncodedValue()
    {
        return encodeBuffer().toString();
    }


    /***********************************************************************************************
     * Public abstract methods - implemented by subclasses                                             *
     ********************************************************************************************** */

    /**
     * Gets a user-defined data value contained with the element
     *
     * @param key a string value by which the data is identified
     *
     * @param value a StringBuffer that receives the data identified by <code>key</code>
     *
     * @return a value indicating whether the <code>key</code> value was found in the
     *    user data of the element
     */
    public abstract boolean getUserData(String key, StringBuffer value);

    /**
     * Gets the number of this segment within the message
     *
     * @return the segment number within the message
     */
    public abstract int getSegmentNumberInMessage();

    /**
     * Gets the number of this segment
     *
     * @return the segment number
     */
    public abstract int getSegmentNumber();

    /**
     * Gets the MetaData for the element
     *
     * @return an MetaData describing information about the message element
     */
    public abstract MetaData getMetaData();

    /**
     * Gets the receiver's parent node
     *
     * @return a reference to the parent element
     */
    public abstract MessageElement getParent();

    /**
     * Gets the elements matching the path as an ElementCollection
     *
     * @param path the name of the element
     *
     * @return the matching elements
     */
    public abstract ElementCollection getElementCollection(String path);

    /**
     * Gets the binary representation of the element's contents
     *
     * @return an array of bytes contained within the element
     */
    public abstract byte[] getBinaryValue();

    /**
     * Returns the String value of the specified MessageElement object
     *
     * @return the data value as a string
     */
    public abstract String getValue();

    /**
     * Sets the data value of the element
     *
     * @param value the data value to set
     */
    public abstract void setValue(byte[] value);

    /**
     * Sets the data value of the element
     *
     * @param value the data value to set
     */
    public abstract void setValue(String value);

    /**
     * Sets the encoded value of the receiver
     *
     * @param encoded a String containing the encoded data value to set
     *
     * @return a String result of the operation
     */
    public abstract String setEncodedValue(String encoded);

    /**
     * Returns the name of the element
     *
     * @return the name of the node
     */
    public abstract String getName();

    /**
     * Gets the node type identifier for the element
     *
     * @return a value indicating the node type
     */
    public abstract int getNodeType();

    /**
     * Gets a value indicating whether the element is NULL
     *
     * @return a value indicating whether the element is NULL
     */
    public abstract boolean isNull();

    /**
     * Sets the NULL value indicator property for the element
     */
    public abstract void setNull();

    /**
     * Gets a value indicating whether the element is explicitly empty
     *
     * @return a value indicating whether the element is explicitly empty
     */
    public abstract boolean isEmpty();

    /**
     * Sets the "explicitly empty" value indicator property for the element
     */
    public abstract void setEmpty();

    /**
     * Returns a value indicating whether the element is present.
     *
     * @return a value indicating whether the element is present.
     */
    public abstract boolean isPresent();

    /**
     * Creates a copy of the element
     *
     * @return a reference to the cloned instance's MessageElement interface
     */
    public abstract MessageElement Clone();

    /**
     * Validates the contents of the receiver and all of its sub-items, returning errors only.
     *
     * @return a collection containing any validation errors
     */
    public abstract ValidationErrorCollection validateWithErrorsOnly();

    /**
     * Validates the contents of the receiver and all of its sub-items.
     *
     * @return a collection containing any validation errors
     */
    public abstract ValidationErrorCollection validate();

    /**
     * Returns the number of elements contained within the current element
     *
     * @return the number of elements
     */
    public abstract int getElementCount();

    /**
     * Gets a reference to the child element with the specified path
     *
     * @param path the name of the element
     *
     * @return a reference to the element
     */
    public abstract MessageElement getElementAt(String path);

    /**
     * Gets a reference to a child element (of the specified index) as a
     * MessageElement object
     *
     * @param index the index of the element (zero-based)
     *
     * @return a reference to the element
     */
    public abstract MessageElement getElementAt(int index);

    /**
     * Removes the element at the specified index
     *
     * @param index the index of the element to remove
     */
    public abstract void removeElementAt(int index);

    /**
     * Removes all contained elements
     */
    public abstract void removeAllElements();

    /**
     * Appends an element to the current element
     *
     * @return a reference to the object added
     */
    public abstract MessageElement appendElement();

    /**
     * Appends an element of the type given by the specified name
     *
     * @param name the name of the element type to add
     *
     * @return a reference to the object added
     */
    public abstract MessageElement appendElement(String name);

    // the separators of the set's segments under the names the group code uses
    protected final void appendPathSegment(BitWriter writer, MessageSetDef set, Descriptor desc, int index)
    {
        setSeparatorForSegment(writer, set, desc, index);
    }

    protected final void applyMessageSet(BitWriter writer, MessageSetDef set, Descriptor desc)
    {
        setSeparatorForSegment(writer, set, desc, -1);
    }

    // the spill file that holds the segments below this element
    ObjectSpillFile getSpillFile()
    {
        return (null != parent) ? parent.getSpillFile() : null;
    }
}
