/*
 * Holds the repeats of one message item definition as children in a ValueStack, each a segment
 * (kind 0) or a segment group (kind 1), and implements the message-element API over them.
 * Navigation parses "[n]" or "[*]" paths and delegates any remainder to the chosen repeat.
 * appendElement and removeElementAt keep child indexes contiguous. Encoding and validation run
 * against a fresh BitWriter built from the separator context context2. The path and metadata are
 * cached in soft references. dispatch nulls the children, after which only removeAllElements
 * tolerates the missing stack.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

import java.lang.ref.SoftReference;

final class RepeatingElement extends AbstractMessageElement
    implements NodeVisitor
{

    /**
     * The child stack is built from getContext() and this element, and the passed context becomes
     * the separator context returned by getSeparators.
     */
    RepeatingElement(SegmentDef document, MessageItemDef definition, BitWriter context, AbstractMessageElement parent, int index)
    {
        super(parent, index);
        this.document = document;
        this.definition = definition;
        context2 = context;
        children = new ValueStack(getContext(), this);
    }

    final BitWriter getSeparators()
    {
        return context2;
    }

    /**
     * Groups are pruned into the error map, while segments are first detached (parent set to null)
     * and then have their errors collected. The stack is dropped afterwards, so this must be the
     * last call on the element.
     */
    final void dispatch(ValidationErrorMap errorMap)
    {
        if(definition.kind == 1)
        {
            int size = children.getSize();
            for(int i = 0; i < size; i++)
            {
                SegmentGroup segmentGroup = (SegmentGroup)children.getAt(i);
                segmentGroup.prune(errorMap);
            }

        } else
        {
            int size = children.getSize();
            for(int i = 0; i < size; i++)
            {
                AbstractSegment composite = (AbstractSegment)children.getAt(i);
                composite.parent = null;
                composite.collectErrors(errorMap);
            }

        }
        children = null;
    }

    public final String getValue()
    {
        return getEncodedValue();
    }

    final boolean checkRules(BitWriter separators, boolean willEncode, int path[])
    {
        boolean encoded = false;
        boolean cleanup = false;
        // A required element with no repeats is checked with one temporary repeat
        if(children.getSize() == 0 && definition.required)
        {
            cleanup = true;
            appendElement();
        }
        int size = children.getSize();
        for(int i = 0; i < size; i++)
            encoded |= children.getAt(i).checkRules(separators, willEncode, path);

        // Removes the temporary repeat so the check leaves no content behind, though
        // removeAllElements still marks the element changed.
        if(cleanup)
            removeAllElements();
        return encoded;
    }

    final StringBuffer buildString(boolean willEncode)
    {
        // A fresh context is used and its output reset, so checkRules writes only this element's
        // text into the buffer that is returned.
        BitWriter separators = newContext();
        separators.resetOutput();
        checkRules(separators, willEncode, null);
        return separators.getOutputBuffer();
    }

    protected final BitWriter newContext()
    {
        // Copies the current separators, resets them, and applies the definition's message set
        // before any encoding or validation uses it.
        BitWriter ctx = new BitWriter(getSeparators());
        ctx.resetAll(true, true);
        applyMessageSet(ctx, definition.messageSet, null);
        return ctx;
    }

    public final StringBuffer encodeBuffer()
    {
        return buildString(false);
    }

    final String getLabel()
    {
        // Same encoding as encodeBuffer except that willEncode is true.
        return buildString(true).toString();
    }

    public final void setValue(String val)
    {
        setEncodedValue(val);
    }

    public final void setValue(byte val[])
    {
        throw new IllegalOperationException("setValue(byte[]) can only be called on primitive binary fields");
    }

    public final String setEncodedValue(String val)
    {
        setChanged(true);
        setEmpty();
        // A null or empty value returns as given, leaving the element with no repeats.
        if(val == null || val.length() == 0)
        {
            return val;
        } else
        {
            Descriptor d = null;
            if(0 == definition.kind)
                d = definition.composite;
            // The composite descriptor is passed only for segment repeats (kind 0); groups pass
            // null.
            removeOtherSeparators(context2, document.owner, d);
            // A throwaway error map is used, so parse errors found while setting the value are not
            // kept.
            return encodeValue(val, new ValidationErrorMap());
        }
    }

    final String encodeValue(String values, ValidationErrorMap errorMap)
    {
        setEmpty();
        String leftOver;
        // Appends a repeat and feeds it the remaining text, repeating until a repeat returns null
        // or returns the text unchanged.
        for(; (leftOver = ((AbstractMessageElement)appendElement()).encodeValue(values, errorMap)) != null && !leftOver.equals(values); values = leftOver);
        // The repeat appended in the final pass is always removed, whichever condition ended the
        // loop. The returned string is the text left before that pass.
        removeElementAt(children.getSize() - 1);
        return values;
    }

    public final String getName()
    {
        return definition.name;
    }

    final StringBuffer appendPath(StringBuffer buffer)
    {
        String cached = null;
        // The soft reference may be cleared by the garbage collector, and initialize clears it
        // too; either way the path is rebuilt below.
        if(cachedPath != null)
            cached = (String)cachedPath.get();
        if(null == cached)
        {
            parent.appendPath(buffer);
            // A slash is added only when the parent wrote something. For example, a parent path
            // "MSG/GRP" and name "SEG" give "MSG/GRP/SEG".
            if(buffer.length() > 0)
                buffer.append('/');
            buffer.append(getName());
            String str = buffer.toString();
            // The cached string is the whole buffer, including any text the caller had already put
            // in it.
            cachedPath = new SoftReference(str);
        } else
        {
            buffer.append(cached);
        }
        return buffer;
    }

    public final int getNodeType()
    {
        return 2;
    }

    /**
     * A repeating element is never null, and setNull below does nothing.
     */
    public final boolean isNull()
    {
        return false;
    }

    public final void setNull()
    {
    }

    public final boolean isEmpty()
    {
        // True when there are no repeats or every repeat is empty.
        int size = children.getSize();
        for(int i = 0; i < size; i++)
            if(!children.getAt(i).isEmpty())
                return false;

        return true;
    }

    public final void setEmpty()
    {
        removeAllElements();
        setChanged(true);
    }

    public final boolean isPresent()
    {
        return !isEmpty();
    }

    public final MessageElement Clone()
    {
        // The copy keeps this element's parent and index but is not added to that parent, and each
        // child is copied through attach so it points at the new element.
        RepeatingElement clonedElement = new RepeatingElement(document, definition, context2, parent, index);
        int count = children.getSize();
        clonedElement.children = new ValueStack(clonedElement.getContext(), clonedElement, count);
        for(int i = 0; i < count; i++)
            clonedElement.children.setAt(i, children.getAt(i).attach(clonedElement));

        return clonedElement;
    }

    final AbstractMessageElement attach(AbstractMessageElement newParent)
    {
        // Like Clone, but the copy takes the new parent and that parent's separators.
        RepeatingElement clonedChild = new RepeatingElement(document, definition, newParent.getSeparators(), newParent, index);
        int count = children.getSize();
        clonedChild.children = new ValueStack(clonedChild.getContext(), clonedChild, count);
        for(int i = 0; i < count; i++)
            clonedChild.children.setAt(i, children.getAt(i).attach(clonedChild));

        return clonedChild;
    }

    public final ValidationErrorCollection collectValidation(boolean reportNonRequiredFieldErrors)
    {
        BitWriter separators = newContext();
        ValidationErrorCollection errorcoll = new ValidationErrorCollection();
        // Unchanged elements are flagged to children through the last argument, and pending state
        // on context2 is cleared once validation finishes.
        validateInto(separators, errorcoll, reportNonRequiredFieldErrors, !isChanged());
        context2.clearPending();
        return errorcoll;
    }

    public final ValidationErrorCollection validate()
    {
        return collectValidation(true);
    }

    public final ValidationErrorCollection validateWithErrorsOnly()
    {
        return collectValidation(false);
    }

    final void validateInto(BitWriter separators, ValidationErrorCollection errorcoll, boolean reportNonRequiredFieldErrors, boolean unchanged)
    {
        int numrpts = children.getSize();
        if(numrpts < definition.minRepeat)
        {
            int code = separators.getErrorCode(ErrorCodes.NotEnoughRepeatsError);
            // Code 0 always reports, code 2 reports only when non-required errors are requested,
            // and other codes suppress the error. For example, minRepeat 2 with one repeat yields
            // "Not enough repeats: 1 < 2".
            if(0 == code || 2 == code && reportNonRequiredFieldErrors)
                errorcoll.add(new ValidationError(getPath(), (new StringBuffer()).append("Not enough repeats: ").append(numrpts).append(" < ").append(definition.minRepeat).toString(), ErrorCodes.NotEnoughRepeatsError, code));
        }
        // A maximum of zero means the repeat count is unbounded
        if(numrpts > definition.maxRepeat && definition.maxRepeat != 0)
        {
            int code = separators.getErrorCode(ErrorCodes.TooManyRepeatsError);
            if(0 == code || 2 == code && reportNonRequiredFieldErrors)
                errorcoll.add(new ValidationError(getPath(), (new StringBuffer()).append("Too many repeats: ").append(numrpts).append(" > ").append(definition.maxRepeat).toString(), ErrorCodes.TooManyRepeatsError, code));
        }
        // Repeats are validated after the count checks, whether or not those checks failed.
        for(int i = 0; i < numrpts; i++)
            children.getAt(i).validateInto(separators, errorcoll, reportNonRequiredFieldErrors, unchanged);

    }

    public final int getElementCount()
    {
        return children.getSize();
    }

    public final MessageElement getElementAt(int index)
    {
        if(index < 0)
            throw new BadParameterException((new StringBuffer()).append("Specified index ").append(index).append(" is less than zero").toString());
        if(index >= children.getSize())
            throw new BadParameterException((new StringBuffer()).append("Specified index ").append(index).append(" is too high").toString());
        else
            return children.getAt(index);
    }

    public final MessageElement getElementAt(String path)
    {
        if(null == path || path.length() == 0)
            throw new BadParameterException("Path is null or empty");
        MessageElement element = null;
        String remainder = "";
        // "(parent)" navigates upwards, skipping a hidden segment group
        if(parent != null && path.startsWith("(parent)"))
        {
            int yy = "(parent)".length();
            AbstractMessageElement parentElement;
            // A hidden group parent is skipped, so "(parent)" lands on the first visible ancestor.
            if(parent instanceof SegmentGroup && ((SegmentGroup)parent).getDefinition().hidden)
                parentElement = parent.parent;
            else
                parentElement = parent;
            // One character after "(parent)" is treated as a separator and skipped, so
            // "(parent)/X" resolves "X" on that ancestor.
            if(path.length() > yy + 1)
                element = parentElement.getElementAt(path.substring(yy + 1));
            else
                element = parentElement;
            return element;
        }
        if(path.charAt(0) != '[')
            throw new BadParameterException((new StringBuffer()).append("Index not found in path ").append(path).append(" as path does not begin with a square bracket").toString());
        String objPart = path.substring(1);
        int end = objPart.indexOf("]");
        if(end == -1)
            throw new BadParameterException((new StringBuffer()).append("Specified index ").append(objPart).append(" is missing closing square bracket").toString());
        String indexstring = objPart.substring(0, end);
        // The separator search starts after ']', and any characters between ']' and the first '.'
        // or '/' are ignored. For example, "[2]/X" selects repeat 2 and passes "X" to it.
        int next = StringUtils.findFirstOf(objPart, "./", end + 1);
        if(next != -1)
            remainder = objPart.substring(next + 1);
        // A non-numeric index makes Integer.valueOf throw NumberFormatException, and out-of-range
        // numbers are rejected by getElementAt(int).
        int index = Integer.valueOf(indexstring).intValue();
        if(remainder.equals(""))
            element = getElementAt(index);
        else
            element = getElementAt(index).getElementAt(remainder);
        return element;
    }

    public final ElementCollection getElementCollection(String path)
    {
        if(null == path || path.length() == 0)
            throw new BadParameterException("Path is null or empty");
        String remainder = "";
        if(path.charAt(0) != '[')
            throw new BadParameterException((new StringBuffer()).append("Index not found in path ").append(path).append(" as there it does not begin with a square bracket").toString());
        String objPart = path.substring(1);
        int end = objPart.indexOf("]");
        if(end == -1)
            throw new BadParameterException((new StringBuffer()).append("Specified index ").append(objPart).append(" is missing closing square bracket").toString());
        String indexstring = objPart.substring(0, end);
        int next = StringUtils.findFirstOf(objPart, "./", end + 1);
        if(next != -1)
            remainder = objPart.substring(next + 1);
        ElementCollection collection = new ElementCollection();
        // "[*]" gathers the element, or the remainder's matches, from every repeat in order.
        if(indexstring.equals("*"))
        {
            for(int index = 0; index < children.getSize(); index++)
                if(remainder.equals(""))
                    collection.add(getElementAt(index));
                else
                    collection.addAll(getElementAt(index).getElementCollection(remainder));

            return collection;
        }
        int index = Integer.valueOf(indexstring).intValue();
        if(remainder.equals(""))
            collection.add(getElementAt(index));
        else
            return getElementAt(index).getElementCollection(remainder);
        return collection;
    }

    public final void removeElementAt(int index)
    {
        if(index < 0)
            throw new BadParameterException((new StringBuffer()).append("Specified index ").append(index).append(" is less than zero").toString());
        if(index >= children.getSize())
            throw new BadParameterException((new StringBuffer()).append("Specified index ").append(index).append(" is too high").toString());
        children.removeAt(index);
        int size = children.getSize();
        // Repeats after the removed one are reinitialised to drop cached paths, then renumbered.
        // For example, removing index 1 of four shifts old indexes 2 and 3 to 1 and 2.
        for(int newIndex = index; newIndex < size; newIndex++)
            children.getAt(newIndex).initialize();

        for(; index < size; index++)
            children.getAt(index).index = index;

        setChanged(true);
    }

    public final void removeAllElements()
    {
        if(children != null)
            children.reset(true);
        setChanged(true);
    }

    public final MessageElement appendElement(String value)
    {
        throw new IllegalOperationException("appendElement(String) can only be called on message sets");
    }

    public final MessageElement appendElement()
    {
        AbstractMessageElement newElement;
        switch(definition.kind)
        {
        case 0: // '\0'
            // The new repeat's index is the current size, so it becomes the last entry after the
            // push.
            newElement = AbstractSegment.create(children.getOwner(), document, definition, context2, this, children.getSize(), -1, true);
            break;

        case 1: // '\001'
            newElement = new SegmentGroup(document, definition, context2, this, children.getSize());
            break;

        default:
            // Any other kind pushes and returns null.
            newElement = null;
            break;
        }
        children.push(newElement);
        setChanged(true);
        return newElement;
    }

    public final MessageElement getParent()
    {
        return parent;
    }

    final boolean visitChild(AbstractSegment element, int segIndex, ValidationErrorMap errorMap)
    {
        // Adopts a parsed segment as the next repeat, setting its index, parent and definition
        // before errorMap refreshes its errors.
        element.applyRules(document);
        element.index = children.getSize();
        element.parent = this;
        element.setSegmentDef(definition);
        children.push(element);
        errorMap.refreshErrors(element);
        return true;
    }

    final boolean matchesIndexes(IntList indexes, int pos)
    {
        // A required item with no repeats counts as a match.
        if(children.getSize() == 0 && definition.required)
            return true;
        switch(definition.kind)
        {
        case 0: // '\0'
            return false;

        case 1: // '\001'
            if(pos == indexes.size() || children.getSize() == 0)
                return false;
            // Groups are matched through their first repeat, and only while pos has not reached
            // the end of indexes.
            return ((AbstractMessageElement)getElementAt(0)).matchesIndexes(indexes, pos);

        default:
            return false;
        }
    }

    public final MetaData getMetaData()
    {
        Object oData = null;
        if(cachedMetaData != null)
            oData = cachedMetaData.get();
        MetaData data = (MetaData)oData;
        if(null == data)
        {
            data = new MetaData();
            // The type is chosen from the definition's kind. Length bounds and the child count are
            // reported as 0 for a repeating element.
            switch(definition.kind)
            {
            case 0: // '\0'
                data.type = 2;
                break;

            case 1: // '\001'
                data.type = 3;
                break;
            }
            data.name = definition.name;
            data.numChildren = 0;
            data.minLength = 0;
            data.maxLength = 0;
            data.minRepeat = definition.minRepeat;
            data.maxRepeat = definition.maxRepeat;
            data.required = definition.required;
            data.hidden = definition.hidden;
            data.choiceGroup = false;
            data.dataType = -1;
            data.pMetaElement = definition.item;
            cachedMetaData = new SoftReference(data);
        }
        return data;
    }

    final boolean hasIndex(int theIndex)
    {
        return true;
    }

    final boolean applyRuleTo(ParseInput input, ValidationErrorMap errorMap, Options options)
    {
        return true;
    }

    final int findChildIndex(String path, int action, boolean countZeroRepeats)
    {
        String indexstring = "";
        String remainder = "";
        // A path without a leading '[' is treated as "[*]" with the whole path as the remainder.
        if(path.length() != 0 && path.charAt(0) == '[')
        {
            int end = path.indexOf(']');
            if(end == -1)
                throw new BadParameterException((new StringBuffer()).append("Specified index ").append(path).append(" is missing closing square bracket").toString());
            indexstring = path.substring(1, end);
            // This search starts at the beginning of the path, not after ']'.
            int next = StringUtils.findFirstOf(path, "./");
            if(next != -1)
                remainder = path.substring(next + 1);
        } else
        {
            indexstring = "*";
            remainder = path;
        }
        if(indexstring.equalsIgnoreCase("*"))
        {
            if(remainder.length() != 0)
            {
                int retval = 0;
                // Sums the remainder's count over every repeat.
                for(int i = 0; i < children.getSize(); i++)
                    retval += children.getAt(i).findChildIndex(remainder, action, countZeroRepeats);

                return retval;
            }
            switch(action)
            {
            case 3: // '\003'
                return countFields(countZeroRepeats);

            case 2: // '\002'
                return countSegments(countZeroRepeats);

            case 4: // '\004'
                return countRepeats(countZeroRepeats);

            case 1: // '\001'
                // Action 1 returns the number of repeats actually present.
                return children.getSize();
            }
        } else
        {
            int index = Integer.valueOf(indexstring).intValue();
            // An index at or past the size, or an unhandled action, falls through to the exception
            // below.
            if(index < children.getSize())
                return children.getAt(index).findChildIndex(remainder, action, countZeroRepeats);
        }
        throw new BadParameterException("Bad path in count item");
    }

    final int countSegments(boolean countZeroRepeats)
    {
        if(definition.kind == 0)
        {
            // For segments, countZeroRepeats counts every stored repeat. Otherwise fewer than
            // minRepeat gives minRepeat, required gives the size, and the remaining case counts
            // non-empty repeats, but never fewer than minRepeat. For example, minRepeat 1, not
            // required, with three repeats of which one is non-empty, gives 1.
            if(countZeroRepeats)
                return children.getSize();
            if(children.getSize() < definition.minRepeat)
                return definition.minRepeat;
            if(definition.required)
                return children.getSize();
            int theCount = 0;
            for(int i = 0; i < children.getSize(); i++)
                if(!children.getAt(i).isEmpty())
                    theCount++;

            if(theCount >= definition.minRepeat)
                return theCount;
            else
                return definition.minRepeat;
        }
        int retval = 0;
        int size = children.getSize();
        for(int i = 0; i < size; i++)
            retval += ((AbstractMessageElement)children.getAt(i)).countSegments(countZeroRepeats);

        // Missing minimum repeats are counted through temporary elements
        if(!countZeroRepeats && size < definition.minRepeat)
        {
            int i = size;
            for(; i < definition.minRepeat; i++)
            {
                AbstractMessageElement newElement = (AbstractMessageElement)appendElement();
                retval += newElement.countSegments(countZeroRepeats);
            }

            // Temporary repeats are removed from the top down, restoring the original size but
            // leaving the element marked changed.
            for(i = definition.minRepeat - 1; i >= size; i--)
                removeElementAt(i);

        }
        return retval;
    }

    final int countFields(boolean countZeroRepeats)
    {
        // Segment repeats contribute no fields here; only groups delegate to their repeats.
        if(definition.kind != 0)
        {
            int retval = 0;
            for(int i = 0; i < children.getSize(); i++)
                retval += children.getAt(i).countFields(countZeroRepeats);

            return retval;
        } else
        {
            return 0;
        }
    }

    final int countRepeats(boolean countZeroRepeats)
    {
        // As with countFields, segment repeats count as 0 and groups sum over their repeats.
        if(definition.kind != 0)
        {
            int retval = 0;
            for(int i = 0; i < children.getSize(); i++)
                retval += children.getAt(i).countRepeats(countZeroRepeats);

            return retval;
        } else
        {
            return 0;
        }
    }

    final boolean hasRepeats()
    {
        // True whenever the element is attached to a parent.
        return parent != null;
    }

    final void clearSeparatorValues(BitWriter values)
    {
        // Replaces this element's separator context and pushes the same values to every repeat.
        context2 = values;
        for(int i = 0; i < children.getSize(); i++)
            children.getAt(i).clearSeparatorValues(values);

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

    final void initialize()
    {
        // Drops the cached path here and in every descendant, so paths are rebuilt after
        // renumbering.
        cachedPath = null;
        int count = children.getSize();
        for(int i = 0; i < count; i++)
            children.getAt(i).initialize();

    }

    final boolean getFlagAt(int i)
    {
        // True when the slot at i holds a repeat; the bounds are left to ValueStack.
        return children.getAt(i) != null;
    }

    public final boolean getUserData(String userKey, StringBuffer userData)
    {
        // The key is the position of userKey among the owner's names. The label stored under that
        // position in the definition is appended to userData.
        int key = document.owner.owner.indexOfName(userKey);
        if(key != -1 && definition.labels != null && definition.labels.containsKey(new Integer(key)))
        {
            userData.append((String)definition.labels.get(new Integer(key)));
            return true;
        } else
        {
            return false;
        }
    }

    final MessageSetDef getSegmentDef()
    {
        return definition.messageSet;
    }

    final void collectErrors(ValidationErrorMap model)
    {
        // Removes this element's own errors before recursing, and null child slots are skipped.
        model.removeError(this);
        int count = children.getSize();
        for(int i = 0; i < count; i++)
        {
            AbstractMessageElement child = children.getAt(i);
            if(child != null)
                child.collectErrors(model);
        }

    }

    public final void visit(AbstractSegment element, int segIndex)
    {
        // Rebinds a segment to this definition's message-set owner, composite and document, with
        // this element as its parent.
        element.reattach(definition.messageSet.owner, definition.composite, definition, document, this, segIndex);
    }

    /**
     * The soft references can be cleared by the garbage collector at any time, so both the path
     * and the metadata are recomputed on demand.
     */
    private SoftReference cachedPath;


    private SoftReference cachedMetaData;
    private MessageItemDef definition;
    /**
     * Set to null by dispatch.
     */
    private ValueStack children;
    private SegmentDef document;
    /**
     * Separator context passed to new repeats and replaced by clearSeparatorValues.
     */
    protected BitWriter context2;
}
