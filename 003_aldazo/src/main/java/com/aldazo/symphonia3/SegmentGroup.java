/*
 * Models one group of a parsed message as a node whose child slots follow the group definition,
 * and creates each child (segment, repeating element, nested group or GroupElement) only when it
 * is first asked for. Text goes in through setEncodedValue and encodeValue, which feed the input
 * through the children in definition order. serialize and checkRules write header, children and
 * footer into a BitWriter, and validateInto walks the same slots to report required, choice, count
 * and situational-rule errors. The children stack, the orderedChildren list (unordered groups
 * only) and unknownSegments are shared by every method. Children must be added through
 * getChildElement or visitChild and dropped through removeChild so that orderedChildren stays in
 * step with the slots.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

import java.lang.ref.SoftReference;

final class SegmentGroup extends AbstractMessageElement implements ItemProvider, NodeVisitor
{
    /**
     * Group definition; definition.group.children[i] describes slot i, and its kind and maxRepeat
     * decide which element class fills that slot.
     */
    private MessageItemDef definition;
    /**
     * One slot per child definition; empty slots read back as null from getAt until a child is
     * created.
     */
    private ValueStack children;
    /**
     * Passed on to every child this group creates, and used by applyRules and getUserData.
     */
    private SegmentDef parser;
    /**
     * Parsed segments that matched no slot, kept in arrival order; each one's index is its
     * position here. Stays null until bindDefinition first needs it.
     */
    private java.util.ArrayList unknownSegments;
    /**
     * Non-null only for unordered groups. Records children in the order they were created or
     * parsed so checkRules can write them in that order; segments appear through their observer
     * object, not the element itself.
     */
    private java.util.ArrayList orderedChildren;
    /**
     * Cached metadata held by a SoftReference, so the garbage collector may clear it and
     * getMetaData then rebuilds it.
     */
    private SoftReference metaDataRef;
    /**
     * Cached full path string; cleared by initialize and rebuilt by appendPath when the soft
     * reference has been emptied.
     */
    private SoftReference pathRef;
    /**
     * Separator and error-level state shared with the children, which receive it when created.
     */
    protected BitWriter state;

    SegmentGroup(SegmentDef parser, MessageItemDef definition, BitWriter state, AbstractMessageElement parent, int parentIndex)
    {
        super(parent, parentIndex);

        this.unknownSegments = null;
        this.parser = parser;
        this.definition = definition;
        this.state = state;

        // The stack is sized to the definition's child count, so every slot index in
        // 0..childCount-1 is valid.
        children = new ValueStack(this.getContext(), this, definition.group.childCount);

        // Only unordered groups keep the creation-order list; every later use first checks it for
        // null.
        if (definition.group.unordered)
        {
            orderedChildren = new java.util.ArrayList();
        }
    }

    /**
     * Gives the shared writer to children; attach uses the parent's value so a re-parented copy
     * takes its separators from the new parent.
     */
    final BitWriter getSeparators()
    {
        return state;
    }

    /**
     * Releases every existing child and empties its slot, then empties the order list and unknown
     * segments. Each cast in the switch holds only because getChildElement builds children by the
     * same kind and maxRepeat rules.
     */
    public final void prune(ValidationErrorMap errorList)
    {
        for (int i = 0; i < definition.group.childCount; i++)
        {
            AbstractMessageElement item = children.getAt(i);

            if (item == null)
            {
                continue;
            }

            // Kind 0 with maxRepeat 1 is a single segment whose errors are collected and whose
            // parent link is cut; any other kind 0 child is a RepeatingElement.
            switch (definition.group.children[i].kind)
            {
                case 0:
                    if (definition.group.children[i].maxRepeat == 1)
                    {
                        item.parent = null;

                        item.collectErrors(errorList);              // get rid of any errors left

                        item = null;
                    }

                    else
                    {
                        ((RepeatingElement) item).dispatch(errorList);
                    }

                    break;
                // A nested group is a SegmentGroup when it occurs once or is unordered, and is
                // pruned recursively; otherwise it sits inside a RepeatingElement.
                case 1:
                    if (definition.group.children[i].maxRepeat == 1 || definition.group.children[i].group.unordered)
                    {
                        ((SegmentGroup) item).prune(errorList);
                    }

                    else
                    {
                        ((RepeatingElement) item).dispatch(errorList);
                    }
                    break;
                case 2:
                    ((GroupElement) item).release(errorList);
                    break;
            }

            // The slot is emptied only after the child has handed back its errors, so a later
            // getChildElement builds a fresh child.
            children.clearAt(i);
        }

        if (orderedChildren != null)
        {
            orderedChildren.clear();
        }

        // Unknown segments are reinitialized and detached only when isRequired reports true; the
        // list is then emptied in every case.
        if (unknownSegments != null)
        {
            for (int i = 0; i < unknownSegments.size(); i++)
            {
                SegmentElement segment = (SegmentElement)unknownSegments.get(i);

                if (segment.isRequired())
                {
                    if (segment instanceof AbstractSegment)
                    {
                        ((AbstractSegment)segment).initialize();
                    }

                    segment.parent = null;
                }
            }

            unknownSegments.clear();
        }
    }


    /**
     * Same as setEncodedValue, but the leftover text it returns is dropped.
     */
    public final void setValue(String encodedvalue)
    {
        setEncodedValue(encodedvalue);
    }

    public final void setValue(byte [] bytes)
    {
        // A group has no binary form, so this always throws.
        throw new IllegalOperationException("setValue(byte[]) can only be called on primitive binary fields");
    }

    public final String getValue()
    {
        return getEncodedValue();
    }

    /**
     * Encodes into a new writer rather than the shared state, so the output buffer starts empty.
     * When get_indexes is true, checkRules does not build placeholders for missing required
     * children.
     */
    final StringBuffer serialize(boolean get_indexes)
    {
        BitWriter newstate = this.createState();
        newstate.resetOutput();

        this.checkRules(newstate, get_indexes, null);

        return newstate.getOutputBuffer();
    }

    /**
     * Builds a writer from this group's separators, resets it fully and adjusts its separators for
     * the group's message set before any output is written.
     */
    protected final BitWriter createState()
    {
        BitWriter newstate = new BitWriter(getSeparators());

        newstate.resetAll(true,true);
		this.removeOtherSeparators(newstate, definition.messageSet, null);

        return newstate;
    }

    public final StringBuffer encodeBuffer()
    {
        return serialize(false);
    }

    /**
     * Label text is the group encoded with get_indexes set, so missing required children add
     * nothing to it.
     */
    final String getLabel()
    {
        return serialize(true).toString();
    }

    /**
     * Writes this group into newstate and returns true if any child's checkRules returned true. An
     * optional group with no data writes nothing and returns false.
     */
    final boolean checkRules(BitWriter newstate, boolean get_indexes, int[] indexes)
    {
        boolean status = false;

        if (!definition.required && this.isEmpty())     // if the group isn't required
        {
            return status;		// then skip it if it's empty
        }

        // In a choice group only the first child holding data is written; any later ones are
        // ignored here.
        if (definition.group.choice)		// if our group is a choice group
        {
            for (int i = 0; i < definition.group.childCount; i++)
            {
                AbstractMessageElement child = children.getAt(i);

                if (child == null || child.isEmpty())
                {
                    continue;
                }

                // The child call comes before "|| status" so it always runs; with the operands
                // swapped, a true status would short-circuit and skip writing the child.
                status = (child.checkRules(newstate,get_indexes, indexes) || status);

                break;
            }
        }

        else			                                    // otherwise I'm a normal group and need to walk over all of my children
        {
            // Header and footer are written only for normal groups, never around a choice group.
            newstate.pushSeparatorWithMask(16, 19);		// write my header

            // Unordered groups write children in the order they were recorded, then add
            // placeholders for required children that were never created.
            if (orderedChildren != null)
            {
                 for (int i = 0; i < orderedChildren.size(); i++)
                {
                    AbstractMessageElement child = null;
                    Object o = orderedChildren.get(i);

                    // Entries that are not elements are store handles, resolved back to the
                    // element through the children stack.
                    if (o instanceof AbstractMessageElement)
                    {
                        child = (AbstractMessageElement)o;
                    }

                    else
                    {
                        StoreHandle handle = (StoreHandle)o;
                        child = children.resolve(handle);
                    }

                    status = (child.checkRules(newstate, get_indexes, indexes) || status);
                }

                // Each missing required child is created just long enough to encode its empty form
                // and then removed, so encoding leaves no new children in the tree.
                for (int i = 0; i < definition.group.childCount; i++)
                {
                    if (null == children.getAt(i) && definition.group.children[i].required)
                    {
                        if (!get_indexes)
                        {
                            AbstractMessageElement child = getChildElement(i);
                            status = (child.checkRules(newstate, false, indexes) || status);
                            removeChild(i);
                        }
                    }
                }

            }

            else
            {
                // Ordered groups write children in definition order, filling in missing required
                // children in their own positions.
                for (int i = 0; i < definition.group.childCount; i++)
                {
                    AbstractMessageElement child = children.getAt(i);

                    if (child != null)
                    {
                        status = (child.checkRules(newstate, get_indexes, indexes) || status);
                    }

                    else if (definition.group.children[i].required)
                    {
                        if (!get_indexes)
                        {
                            child = getChildElement(i);                 // create it and encode it
                            status = (child.checkRules(newstate, false, indexes) || status);
                            removeChild(i);
                        }
                    }

                }
            }

            // Closing mark that matches the header pushed above.
            newstate.pushSeparatorWithMask(96, 19);		// write my footer
        }

        return status;
    }

    /**
     * Replaces the group's contents with the given text and returns the text no child consumed.
     * Null or empty input leaves the group empty and is returned unchanged.
     */
    public final String setEncodedValue(String val)
    {
        this.setChanged(true);

        // The old children are cleared first so nothing from a previous value survives a partial
        // match.
        this.setEmpty();                                    // clear out the group before we do anything else

        if (val == null || (val.length() == 0))
        {
            return val;
        }

        Descriptor newstate = null;

        // When the first child is a segment, its composite descriptor is passed along so
        // separators are set for it; otherwise null is passed.
        if (0 == definition.group.children[0].kind)
        {
            newstate = definition.group.children[0].composite;
        }

        removeOtherSeparators(this.state, parser.owner, newstate);
        // Uses a new error map, so errors raised while encoding are not handed back to the caller.
        return encodeValue(val, new ValidationErrorMap());          // do the encoding
    }

    /**
     * Gives the input to each child in turn; each child consumes a prefix and returns the rest.
     * Example: children A (required) and B (optional), input "A...B...": A returns "B...", B
     * returns "", so the result is "". If A consumes nothing, the original text is returned.
     */
    final String encodeValue(String val, ValidationErrorMap errorlist)
    {
        String origval = val;	// returned when a required child doesn't match
        String newval = val;	// in case there's nothing in here

        setEmpty();

        for (int i = 0; i < definition.group.childCount; i++)              // for all of my children
        {
            // The child is created before it is tried, so a child that consumes nothing must be
            // removed again.
            AbstractMessageElement child = getChildElement(i);                 // create it and encode it

            newval = child.encodeValue(val, errorlist);

            // Match is judged by string equality, so a child that consumes zero characters counts
            // as absent.
            if (newval.equals(val))                             // nothing was used by this child
            {
                removeChild(i);
                if (definition.group.children[i].required)           // and if it was required?
                {
                    // A required child with no match means the group does not match, so the caller
                    // gets back all of its input.
                    newval = origval;                                   // give back the original value
                    break;
                }
            }

            else if (definition.group.choice)		                // if this is a choice group then we're done if there was a match and we can return
            {
                // In a choice group the first child that consumes text ends the loop, and its
                // leftover text is returned.
                break;
            }

            // Only text consumed by a matched child moves the input forward for the next child.
            val = newval;
        }

        return newval;
    }

    public final String getName()
    {
        return definition.name;
    }


    /**
     * Appends this group's path to the buffer. The parent's path is written first, then either
     * "/name" or "[index]" when the parent is a repeating node (node type 2). A hidden group adds
     * nothing of its own.
     */
    final StringBuffer appendPath(StringBuffer path)
    {
        String thepath = null;

        if (pathRef != null)
        {
            thepath = (String)pathRef.get();
        }

        if (null == thepath)
        {
            // Recursion up the parent chain builds the path from the root down.
            parent.appendPath(path);

            if (!definition.hidden)
            {
                if (parent.getNodeType() == 2)
                {
                    path.append('[');

                    // Indices under 100 are written digit by digit without creating a string; for
                    // example 42 becomes '4' then '2', giving "[42]". Larger values use the int
                    // overload.
                    if (index < 10)
                    {
                        path.append((char)('0' + index));
                    }

                    else if (index < 100)
                    {
                        path.append((char)('0' + (index / 10)));
                        path.append((char)('0' + (index % 10)));
                    }

                    else
                    {
                        path.append(index);
                    }

                    path.append(']');
                }

                else
                {
                    // The slash is left out when the buffer is still empty, so a root-level name
                    // does not start with "/".
                    if (path.length() > 0)
                    {
                        path.append('/');
                    }

                    path.append(getName());
                }
            }

            // The cached string is the whole buffer after appending, including anything the caller
            // had already put in it.
            pathRef = new SoftReference(path.toString());
        }

        else
        {
            path.append(thepath);
        }

        return path;
    }

    /**
     * Node type 1 marks a group; other code tests for 2 to find a repeating parent.
     */
    public final int getNodeType()
    {
        return 1;
    }

    public final boolean isNull()
    {
        return false;
    }

    public final void setNull()
    {
    }

    /**
     * True when no slot holds a child with data, including the case of zero children.
     */
    public final boolean isEmpty()
    {
        for (int i = 0; i < definition.group.childCount; i++)
        {
            AbstractMessageElement child = children.getAt(i);

            if (child != null && !child.isEmpty())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Resets the children stack without touching the order list or unknown segments.
     */
    public final void setEmpty()
    {
        this.setChanged(true);

        children.reset(false);
    }

    public final boolean isPresent()
    {
        return !isEmpty();
    }

    /**
     * Copies every existing child into a new group with the same parent, index and state. Each
     * child is copied with attach so the copy points at the new group.
     */
    public final MessageElement Clone()
    {
        SegmentGroup elem = new SegmentGroup(parser, definition, state, parent, index);

        for (int i = 0; i < definition.group.childCount; i++)
        {
            AbstractMessageElement child = children.getAt(i);

            if (child != null)
            {
                AbstractMessageElement child_attach = child.attach(elem);
                elem.children.setAt(i, child_attach);
            }
        }

        // The new order list is rebuilt by position: an entry is matched by identity with a raw
        // slot k of the old stack, and slot k of the new stack is used. Entries that match no slot
        // are not copied.
        if (orderedChildren != null)
        {
            for (int i = 0; i < orderedChildren.size(); i++ )
            {
                Object o = orderedChildren.get(i);

                for (int k = 0; k < children.getSize(); k++)        // this looks for a parallel entry and uses that
                {
                    if (o != children.getRaw(k))
                    {
                        continue;
                    }

                    elem.orderedChildren.add(elem.children.getRaw(k));
                    break;
                }

            }
        }

        return elem;
    }

    /**
     * Same copy as Clone, but the copy hangs from the given parent, takes that parent's separators
     * and keeps this group's index.
     */
    final AbstractMessageElement attach(AbstractMessageElement parent)
    {
        SegmentGroup elem = new SegmentGroup(parser, definition, parent.getSeparators(), parent, index);

        for (int i = 0; i < definition.group.childCount; i++)
        {
            AbstractMessageElement child = children.getAt(i);

            if (child != null)
            {
                AbstractMessageElement child_attach = child.attach(elem);
                elem.children.setAt(i, child_attach);
            }
        }

        if (orderedChildren != null)
        {
            for (int i = 0; i < orderedChildren.size(); i++ )
            {
                Object o = orderedChildren.get(i);

                for (int k = 0; k < children.getSize(); k++)        // this looks for a parallel entry and uses that
                {
                    if (o != children.getRaw(k))
                    {
                        continue;
                    }

                    elem.orderedChildren.add(elem.children.getRaw(k));
                    break;
                }

            }
        }

        return elem;
    }

    /**
     * Validates into a new collection using a new writer. Empty optional children are checked only
     * when the group has not been changed since it was loaded.
     */
    public final ValidationErrorCollection collectValidation(boolean get_indexes)
    {
        BitWriter state = this.createState();
        ValidationErrorCollection newlist = new ValidationErrorCollection();

        this.validateInto(state, newlist, get_indexes, !isChanged());

        // Pending state is cleared on the shared field, not on the local writer created above.
        this.state.clearPending();

        return newlist;
    }

    /**
     * validate passes true, so error level 2 is reported too; validateWithErrorsOnly reports level
     * 0 only.
     */
    public final ValidationErrorCollection validate()
    {
        return collectValidation(true);
    }

    public final ValidationErrorCollection validateWithErrorsOnly()
    {
        return collectValidation(false);
    }

    /**
     * Adds this group's errors and its children's to newlist. Throughout, an error is kept when
     * its configured level is 0, or 2 with get_indexes set; any other level is dropped. Example: a
     * ChoiceGroupError set to level 2 appears from validate but not from validateWithErrorsOnly.
     */
    final void validateInto(BitWriter state, ValidationErrorCollection newlist, boolean get_indexes, boolean checkempty)
    {
        boolean foundfirst = false;
        int numitems = 0;

        if (isEmpty())		// if my children are empty
        {
            if (definition.required)
            {
                int elvl = state.getErrorCode(ErrorCodes.ReqdGroupMissingError);

                if ((0 == elvl) || (2 == elvl && get_indexes))
                {
                    newlist.add(new ValidationError(getFullPath(), "Required group missing", ErrorCodes.ReqdGroupMissingError, elvl) );
                }
            }

            else if (!checkempty)
            {
                // An empty optional group is checked only when checkempty asks for a full pass.
                return;         // I'm done here if I'm not being really thorough
            }
        }

        for (int i = 0; i < definition.group.childCount; i++)		                        // for every child
        {
            AbstractMessageElement child = children.getAt(i);

            if (child != null)
            {
                // Once a choice group has one child with data, every later existing child raises a
                // choice error instead of being validated.
                if (definition.group.choice && foundfirst)
                {
                    int elvl = state.getErrorCode(ErrorCodes.ChoiceGroupError);

                    if ((0 == elvl) || (2 == elvl && get_indexes))
                    {
                        newlist.add(new ValidationError(getFullPath(), "Only one item allowed in a choice group", ErrorCodes.ChoiceGroupError, elvl) );
                    }
                }

                else if (!checkempty || !(definition.group.children[i].kind == 0 && definition.group.children[i].maxRepeat == 1 && child.getSegmentNumber() < 0))
                {
                    child.validateInto(state, newlist, get_indexes, checkempty);	// ask it to validate itself and add its errors to my list

                    if (definition.group.choice && (definition.group.children[i].required || !child.isEmpty()))           // if we have data in a choice group we want to allow only one
                    {
                        foundfirst = true;
                    }

                    // For unordered groups, counts toward the item total: a repeating child (node
                    // type 2) adds its element count and any other child adds one.
                    if (definition.group.unordered && (definition.group.children[i].required || !child.isEmpty()))
                    {
                        if (2 == child.getNodeType())
                        {
                            numitems += child.getElementCount();
                        }

                        else
                        {
                            numitems++;
                        }
                    }
                }
            }

            else if (definition.group.children[i].required && !definition.group.choice) // if the child is missing
            {
                // A missing required kind 2 child is built, left to report its own errors and
                // removed again, so validation adds no children.
                if (2 == definition.group.children[i].kind)		                // and is a loop
                {
                    AbstractMessageElement elem = getChildElement(i);
                    elem.validateInto(state, newlist, get_indexes, checkempty);			// ask my child to check itself
                    removeChild(i);

                }

                else
                {
                    String message;
                    int errorrule;

                    if (0 == definition.group.children[i].kind)
                    {
                        message = "Required segment missing";
                        errorrule = ErrorCodes.ReqdSegmentMissingError;
                    }

                    else
                    {
                        message = "Required group missing";
                        errorrule = ErrorCodes.ReqdGroupMissingError;
                    }

                    int elvl = state.getErrorCode(errorrule);

                    if ((0 == elvl) || (2 == elvl && get_indexes))
                    {
                        newlist.add(new ValidationError(getPath() + "/" + definition.group.children[i].name, message, errorrule, elvl));	// add a missing item to our collection
                    }

					// A missing required child still counts its minimum repeat toward the
					// unordered total, so the same gap does not also raise a not-enough-items
					// error.
					if (definition.group.unordered)
					{
						numitems += definition.group.children[i].minRepeat;
					}

                }
            }

            else
            {
                // The child is absent and either optional or in a choice group; if it has a
                // situational rule, a temporary element is built to test it, and a true result
                // means the item should have been present.
                if (null != definition.group.children[i].situation)
                {
                    AbstractMessageElement sit_elem = getChildElement(i);

                    if (definition.group.children[i].situation.evaluate(sit_elem))
                    {
                        int elvl = state.getErrorCode(ErrorCodes.ReqdSituationalRuleError);

                        if ((0 == elvl) || (2 == elvl && get_indexes))
                        {
                            newlist.add(new ValidationError(getPath() + "/" + definition.group.children[i].name, "Required According to Situational Rule", ErrorCodes.ReqdSituationalRuleError, elvl));	// add a missing item to our collection
                        }
                    }

					removeChild(i);
                }
            }
        }

        // Limits for unordered groups: with minRepeat 2 and maxRepeat 5, a total of 1 is too few
        // and 6 is too many. A maxRepeat of 0 sets no upper limit.
        if (definition.group.unordered)
        {
			if (numitems < definition.minRepeat)
			{
				int elvl = state.getErrorCode(ErrorCodes.NotEnoughItemsError);

				if ((0 == elvl) || (2 == elvl && get_indexes))
				{
					newlist.add(new ValidationError(getFullPath(), "Not enough message items in unordered group", ErrorCodes.NotEnoughItemsError, elvl) );
				}
			}

			else if (definition.maxRepeat != 0 && numitems > definition.maxRepeat)
			{
				int elvl = state.getErrorCode(ErrorCodes.TooManyItemsError);

				if ((0 == elvl) || (2 == elvl && get_indexes))
				{
					newlist.add(new ValidationError(getFullPath(), "Too many message items in unordered group", ErrorCodes.TooManyItemsError, elvl) );
				}
			}
		}

        if (null != definition.situation)
        {
            // A group-level rule is broken when it evaluates false, the opposite test from the
            // child check above.
            if (!definition.situation.evaluate(this))
            {
                int elvl = state.getErrorCode(ErrorCodes.SituationalRuleError);

                if ((0 == elvl) || (2 == elvl && get_indexes))
                {
                    newlist.add(new ValidationError(getFullPath(), "Situational Rule Violated", ErrorCodes.SituationalRuleError, elvl));
                }
            }
        }

        // Unknown segments are validated as well, so their own errors show up in the result.
        if (unknownSegments != null)
        {
            for (int i = 0; i < unknownSegments.size(); i++)
            {
                SegmentElement element = (SegmentElement)unknownSegments.get(i);

                element.validateInto(state, newlist, get_indexes, checkempty);

            }
        }

    }

    /**
     * Number of addressable positions: the expanded total when the definition flattens repeats,
     * otherwise one per child slot.
     */
    public final int getElementCount()
    {
        return definition.group.expanded != null? definition.group.expanded.total : definition.group.childCount;
    }

    /**
     * Returns the child in slot w_index2, creating it if needed with the same kind and maxRepeat
     * rules prune relies on. A new child is added to the order list and tracking is switched on.
     * Throws for indices outside 0..childCount-1.
     */
    final AbstractMessageElement getChildElement(int w_index2)
    {
        if (0 > w_index2)
        {
            throw new BadParameterException("Specified index " + w_index2 + " is less than zero");
        }

        if (w_index2 >= definition.group.childCount)
        {
            throw new BadParameterException("Specified index " + w_index2 + " is too high");
        }

        AbstractMessageElement elem = children.getAt(w_index2);

        if (elem == null)
        {
            switch (definition.group.children[w_index2].kind)
            {
                case 0:
                    if (definition.group.children[w_index2].maxRepeat == 1)
                    {
                        elem = AbstractSegment.create(
                        children.getOwner(),
                        parser,
                        definition.group.children[w_index2],
                        state,
                        this,
                        w_index2,
                        -1,
                        true);
                    }

                    else
                    {
                        elem = new RepeatingElement(parser, definition.group.children[w_index2], state, this, w_index2);
                    }

                    break;

                case 1:
                    if (definition.group.children[w_index2].maxRepeat == 1 || definition.group.children[w_index2].group.unordered)
                    {
                        elem = new SegmentGroup(parser, definition.group.children[w_index2], state, this, w_index2);
                    }

                    else
                    {
                        elem = new RepeatingElement(parser, definition.group.children[w_index2], state, this, w_index2);
                    }

                    break;

                case 2:
                    elem = new GroupElement(parser, definition.group.children[w_index2], state, this, w_index2);
                    break;
            }

            children.setAt(w_index2, elem);

            // Segments are recorded by their observer, which removeChild later searches for, so
            // both must use the same object.
            if (orderedChildren != null)
            {
                if (elem instanceof AbstractSegment)
                {
                    orderedChildren.add(((AbstractSegment)elem).getObserver());
                }
                else
                {
                    orderedChildren.add(elem);
                }
            }

            this.setTracking(true);
        }

        return elem;
    }

    /**
     * Resolves a flattened offset. With expansion, perChild[i] positions belong to slot i.
     * Example: perChild {1,3,2} and offset 2: slot 0 covers 0, slot 1 covers 1..3, so the offset
     * becomes 1 inside slot 1. Without expansion the offset is a plain slot index.
     */
    public final MessageElement getElementAt(int offset)
    {
        if (definition.group.expanded != null)
        {
            if (0 > offset)
            {
                throw new BadParameterException("Specified index " + offset + " is less than zero");
            }

			if (offset >= definition.group.expanded.total)
			{
				throw new BadParameterException("Specified index " + offset + " is too high");
			}

			int[] perChild = definition.group.expanded.perChild;
			int total = 0;
			int w_index = 0;

			AbstractMessageElement elem;

			// Subtracts each slot's width until the offset falls inside one; the bounds check
			// above guarantees that happens before the loop ends.
			for (w_index = 0; w_index < definition.group.childCount; w_index++)
			{
				if (total + (perChild[w_index]) > offset)	// if this assignment will be skipped, we've found the right spot
				{
					offset = offset - total;
					break;
				}

				total += (perChild[w_index]);
			}

			elem = children.getAt(w_index);

			// Same creation rules as getChildElement, repeated here so the chosen slot is filled
			// before it is returned.
			if (elem == null)
			{
				switch (definition.group.children[w_index].kind)
				{
					case 0:
						if (definition.group.children[w_index].maxRepeat == 1)
						{
							elem = AbstractSegment.create(
							children.getOwner(),
							parser,
							definition.group.children[w_index],
							state,
							this,
							w_index,
							-1,
							true);
						}

						else
						{
							elem = new RepeatingElement(parser, definition.group.children[w_index], state, this, w_index);
						}

						break;


					case 1:
						if (definition.group.children[w_index].maxRepeat == 1 || definition.group.children[w_index].group.unordered)
						{
							elem = new SegmentGroup(parser, definition.group.children[w_index], state, this, w_index);
						}

						else
						{
							elem = new RepeatingElement(parser, definition.group.children[w_index], state, this, w_index);
						}

						break;

					case 2:
						elem = new GroupElement(parser, definition.group.children[w_index], state, this, w_index);
						break;
				}

				children.setAt(w_index, elem);

				if (orderedChildren != null)
				{
					if (elem instanceof AbstractSegment)
					{
						orderedChildren.add( ( (AbstractSegment) elem).getObserver());
					}

					else
					{
						orderedChildren.add(elem);
					}
				}

				this.setTracking(true);
			}

			// A slot that spans more than one position is asked for the position inside it; a
			// single-width slot is returned as it is.
			if (perChild[w_index] > 1)
			{
				return elem.getElementAt(offset);
			}

			return elem;
        }

        else
        {
            return getChildElement(offset);
        }
    }

    /**
     * Resolves a path such as "SEG[2]/F": the name before the first '.', '/' or '[' picks a child,
     * and the rest goes to that child. A '[' stays at the start of the rest so the child can read
     * the index; a '.' or '/' is dropped. Example: "GRP/SEG" gives name "GRP" and rest "SEG".
     */
    public final MessageElement getElementAt(String field_ref)
    {
		String postPath = "";
		String preName = new String(field_ref);

		int stop = StringUtils.findFirstOf(preName, "./[");

		if (stop != -1)
		{
			int nameEnd = stop;

			if (preName.charAt(stop) != '[')
			stop++;

			postPath = preName.substring(stop);
			preName = preName.substring(0, nameEnd);
		}

		// "(parent)", in any case, climbs one level, or two when the parent is a hidden group, and
		// applies any rest of the path from there.
		if (this.parent!=null && preName.equalsIgnoreCase("(parent)"))
		{
			AbstractMessageElement parentElement = null;

			if( (this.parent instanceof SegmentGroup) && ((SegmentGroup)this.parent).getDefinition().hidden)
			{
				parentElement = this.parent.parent; // skip hidden groups
			}
			else
			{
				parentElement = this.parent;
			}

			if (postPath.length() > 0)
			{
				return parentElement.getElementAt(postPath);
			}

			return parentElement;
		}

        // With expansion, multi-position slots are searched first with the full path by creating
        // them as groups. A BadParameterException means no match there and the search moves on;
        // the created group stays in its slot.
        if (definition.group.expanded != null)
        {
			int outindex = 0; // out index is the index in getElementAt semantics i.e. when unordered you don't know index
			int[] perChild = definition.group.expanded.perChild;

            for (int w_index = 0; w_index < definition.group.childCount; w_index++)
            {
				if (perChild[w_index] > 1)
				{
					AbstractMessageElement elem = null;

					try
					{
						elem = children.getAt(w_index);

						if (null == elem)               // it wasn't created yet, because we don't know what it is, just create a group
						{
							elem = new SegmentGroup(parser, definition.group.children[w_index], state, this, w_index);
							children.setAt(w_index, elem);

							if (orderedChildren != null)
							{
								orderedChildren.add(elem);
							}
						}

						return elem.getElementAt(field_ref);
					}

					catch (BadParameterException exc)
					{
					}
				}

                // Names match without regard to case; outindex is the flattened offset of this
                // slot for getElementAt(int).
                if (preName.equalsIgnoreCase(definition.group.children[w_index].name))	// this is my match
                {
                    if (postPath.equals(""))		                        // this is what they want
                    {
                        return getElementAt(outindex);
                    }

					// For unordered groups "[*]" and the character after it are stripped. Example:
					// "[*]/F" gives "]" at 2, so 4 characters go and "F" remains. A missing "]"
					// gives 1 and nothing is stripped.
					if (definition.group.unordered && postPath.charAt(0) == '[' && postPath.length()!=1 && postPath.charAt(1) == '*')
					{
						int tmpIdx = StringUtils.findFirstOf(postPath, "]") + 2; // skip past it and next index too if present

						if (tmpIdx!=1)
						{
							postPath = postPath.substring(Math.min(tmpIdx, postPath.length()));		// read to start of next mandatory index
						}
					}

                    if (postPath.length() == 0)
                    {
                        return getElementAt(outindex);
                    }

                    return getElementAt(outindex).getElementAt(postPath);			// give it to them child iterator will handle indexes
                }

				outindex = outindex + perChild[w_index];
            }
        }

		else // not expanded
		{
			for (int w_index = 0; w_index < definition.group.childCount; w_index++)
			{
				int offset;

				if (preName.equalsIgnoreCase(definition.group.children[w_index].name))	// this is my match
				{
					if (postPath.equals(""))		                        // this is what they want
					{
						return getElementAt(w_index);
					}

					// Without expansion the slot index is the offset itself.
					offset = w_index; // no index

					if (definition.group.unordered && postPath.charAt(0) == '[' && postPath.length()!=1 && postPath.charAt(1) == '*')
					{
						int tmpIdx = StringUtils.findFirstOf(postPath, "]") + 2; // skip past it and next index too if present

						if (tmpIdx!=1)
						{
							postPath = postPath.substring(Math.min(tmpIdx, postPath.length()));		// read to start of next mandatory index
						}
					}

					if (postPath.length() == 0)
					{
						return getElementAt(offset);
					}

					return getElementAt(offset).getElementAt(postPath);			// give it to them child iterator will handle indexes
				}
			}
		}

        // Reached only when no child name matches.
        throw new BadParameterException("Child " + preName + " not found in segment group " + definition.name);
    }

    /**
     * Like getElementAt(String) but returns every match. "*" collects all existing children,
     * looking inside hidden nested groups with the same path. A named child that was never created
     * gives an empty collection rather than an error.
     */
    public final ElementCollection getElementCollection(String field_ref)
    {
		ElementCollection outElem = null;
        String preName = "";
        String postPath = "";

        int pathstop = StringUtils.findFirstOf(field_ref, "./[");

        if (pathstop == -1)
        {
            preName = field_ref;
        }

        else
        {
            preName = field_ref.substring(0, pathstop);

            if (field_ref.charAt(pathstop)!='[')
            {
                 pathstop++;
            }

            postPath =field_ref.substring(pathstop);

        }

		outElem = new ElementCollection();

		if(preName.equals("*"))
		{
			for (int w_index = 0; w_index < definition.group.childCount; w_index++)
			{
				AbstractMessageElement check_elem = children.getAt(w_index);

				if(null == check_elem)
				{
					continue;
				}

				MessageItemDef elem = definition.group.children[w_index];

				// Hidden kind 1 groups are looked through, so their children appear as if they
				// belonged to this group.
				if(1 == elem.kind && elem.hidden)
				{
					outElem.addAll(check_elem.getElementCollection(field_ref)); // get all items from a hidden group recursively
				}
				else
				{
					if (postPath.length()==0)
					{
						outElem.add(check_elem);
					}
					else if (!(check_elem.isEmpty()) || elem.required)
					{
						outElem.addAll(check_elem.getElementCollection(postPath)); // otherwise just get all from this point onwards
					}
				}
			}
			return outElem;
		}

        if (definition.group.expanded != null)
        {
			int outindex = 0; // out index is the index in getElementAt semantics i.e. when unordered you don't know index
			int[] perChild = definition.group.expanded.perChild;

            for (int w_index = 0; w_index < definition.group.childCount; w_index++)
            {
				// Same search of multi-position slots as in getElementAt(String), returning the
				// first collection found.
				if (perChild[w_index] > 1)
				{
					AbstractMessageElement elem = null;

					try
					{
						elem = children.getAt(w_index);

						if (null == elem)               // it wasn't created yet, because we don't know what it is, just create a group
						{
							elem = new SegmentGroup(parser, definition.group.children[w_index], state, this, w_index);
							children.setAt(w_index, elem);

							if (orderedChildren != null)
							{
								orderedChildren.add(elem);
							}
						}

						return elem.getElementCollection(field_ref);
					}

					catch(BadParameterException bpe)
					{

					}
				}

                if (preName.equalsIgnoreCase(definition.group.children[w_index].name))	// this is my match
                {
                    if (null != children.getAt(w_index))
                    {
                        if (postPath.equals(""))		                        // this is what they want
                        {
                            outElem.add(getElementAt(outindex));
                        }

                        else if (!(getElementAt(outindex).isEmpty()) || definition.group.children[w_index].required)
                        {
                            outElem.addAll(getElementAt(outindex).getElementCollection(postPath));			// give it to them child iterator will handle indexes
                        }
                    }

                    return outElem;
                }

				outindex = outindex + perChild[w_index];
            }
        }

		else // not expanded
		{
            for (int w_index = 0; w_index < definition.group.childCount; w_index++)
            {
               if (preName.equalsIgnoreCase(definition.group.children[w_index].name))	// this is my match
                {
                    if (null != children.getAt(w_index))
                    {
                        if (postPath.equals(""))		                        // this is what they want
                        {
                            outElem.add(getElementAt(w_index));
                        }

                        else if (!(getElementAt(w_index).isEmpty()) || definition.group.children[w_index].required)
                        {
                            outElem.addAll(getElementAt(w_index).getElementCollection(postPath));			// give it to them child iterator will handle indexes
                        }
                    }

                    return outElem;
                }
            }
		}

        throw new BadParameterException("Child " + preName + " not found in segment group " + definition.name);
    }

    /**
     * The four methods below always throw, because a group is not a repeating item.
     */
    public final void removeElementAt(int offset)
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
     * Places a parsed segment. A single-occurrence slot takes it only when empty, then applies
     * rules, links it, records it for ordering and refreshes its errors, returning true; an
     * occupied slot returns false. Repeating slots create their container and let it decide.
     */
    final boolean visitChild(AbstractSegment node, int index, ValidationErrorMap list)
    {
        if (definition.group.children[index].maxRepeat == 1)
        {
            if (children.peekAt(index) != null)
            {
                return false;
            }

            else
            {
                node.applyRules(parser);
                node.index = index;
                node.parent = this;

				node.setSegmentDef(definition.group.children[index]);

                children.setAt(index, node);

                list.refreshErrors(node);

                if (orderedChildren != null)
                {
                    orderedChildren.add(node.getObserver());
                }

                return true;
            }
        }

        else
        {
			AbstractMessageElement child = getChildElement(index);
			return child.visitChild(node, index, list);
        }
    }

    /**
     * Keeps a segment with no matching slot; its index is its position in the unknown list and its
     * parent is set to this group.
     */
    final void bindDefinition(SegmentElement node)
    {
        if (null == unknownSegments)
        {
            unknownSegments = new java.util.ArrayList();
        }

        node.index = unknownSegments.size();
        node.parent = this;

        if (node instanceof AbstractSegment)
        {
            ((AbstractSegment)node).applyRules(parser);
        }

        unknownSegments.add(node);
    }

    public final int getUnknownSegmentCount()
    {
        return unknownSegments != null ? unknownSegments.size() : 0;
    }

    /**
     * Valid offsets run from 0 to getUnknownSegmentCount()-1; with no unknown segments every
     * offset is too high.
     */
    public final MessageElement getUnknownSegment(int offset)
    {
        if (0 > offset)
        {
            throw new BadParameterException("Specified index " + offset + " is less than zero");
        }

        if (null == unknownSegments || offset >= unknownSegments.size())
        {
            throw new BadParameterException("Specified index " + offset + " is too high");
        }

        return (MessageElement) unknownSegments.get(offset);
    }

    /**
     * list.item(index) names a child slot. An absent optional child gives false. A segment slot
     * gives true only when it repeats, is absent and is required. A non-segment slot is created if
     * needed and checks the next entry of the list.
     */
    final boolean matchesIndexes(IntList list, int index)
    {
        AbstractMessageElement elem = null;

        int child = list.item(index);
        elem = children.getAt(child);

        if (elem == null && !definition.group.children[child].required)
        {
            return false;
        }

        if (definition.group.children[child].kind == 0)
        {
            if (definition.group.children[child].maxRepeat != 1 && (elem == null) && definition.group.children[child].required)
            {
                return true;
            }

            else
            {
                return false;
            }
        }

        else
        {
            elem = getChildElement(child);

            index++;
            return elem.matchesIndexes(list, index);
        }
    }

    /**
     * When this group is one occurrence inside a repeating parent (node type 2), a separate
     * MetaData built from the definition's is given minRepeat 0 and maxRepeat 1, so the change is
     * not made to the object returned by definition.getMetaData().
     */
    public final MetaData getMetaData()
    {
        MetaData data = null;

        if (metaDataRef != null)
        {
            data = (MetaData) metaDataRef.get();
        }

        if (null == data)
        {
            if (this.parent.getNodeType() != 2)
            {
                data = definition.getMetaData();
            }

            else
            {
                data = new MetaData(definition.getMetaData());

                data.minRepeat = 0;
                data.maxRepeat = 1;
            }

            metaDataRef = new SoftReference(data);
        }

        return data;
    }

    /**
     * A slot is indexed when its child may occur more than once.
     */
    final boolean hasIndex(int index)
    {
        return (definition.group.children[index].maxRepeat != 1);
    }

    /**
     * Always reports success.
     */
    final boolean applyRuleTo(ParseInput reader, ValidationErrorMap vemap, Options opts)
    {
        return true;
    }

    /**
     * Follows a path the way getElementAt(String) does. An existing child, or a required one when
     * useSituational is false, is created if needed and asked for the rest. A matched but absent
     * child gives 0. An empty name counts by type: 1 gives 1, 2 segments, 3 fields, 4 repeats.
     * Anything else throws.
     */
    final int findChildIndex(String path, int type, boolean useSituational)
    {
		String postPath = "";
        String preName = "";

        int pathstop = StringUtils.findFirstOf(path, "./[");

        if (pathstop == -1)
        {
            preName = path;
        }

        else
        {
            preName = path.substring(0, pathstop);

            if (path.charAt(pathstop)!='[')
            {
                 pathstop++;
            }

			postPath =path.substring(pathstop);

		}

        if (preName.length() != 0)
        {

            for (int w_index = 0; w_index < definition.group.childCount; w_index++)
            {
                 if (preName.equalsIgnoreCase(definition.group.children[w_index].name))	// this is my match
                 {
                     if ((null != children.getAt(w_index)) || (!useSituational && definition.group.children[w_index].required))
                     {
                         return getChildElement(w_index).findChildIndex(postPath, type, useSituational);
                     }

                     else
                     {
						 return 0;
					 }
                 }
            }
        }

        else
        {
            switch (type)
            {
                case 1:
                    return 1;

                case 2:
                    return countSegments(useSituational);

                case 3:
                    return countFields(useSituational);

                case 4:
                    return countRepeats(useSituational);
            }
        }

        throw new BadParameterException("Bad path in count item");
    }

    /**
     * Without situational mode, an empty optional group counts 0; each child with data or required
     * child counts, with single segments counting 1 and other children counted by recursion, which
     * may create them. With situational mode only existing children count, and single segments
     * only with a non-negative segment number.
     */
    final int countSegments(boolean useSituational)
    {
        if (!useSituational && !(definition.required) && this.isEmpty())
        {
            return 0;
        }

		int retval = 0;

		for (int w_index = 0; w_index < definition.group.childCount; w_index++)
        {
			if (!useSituational)
			{
				AbstractMessageElement child = children.getAt(w_index);

				if (child == null || child.isEmpty())
				{
					if (!definition.group.children[w_index].required)
					{
						continue;
					}
				}
				if (definition.group.children[w_index].kind == 0 && definition.group.children[w_index].maxRepeat == 1)
				{
					retval++;
				}
				else
				{
					AbstractMessageElement elem = getChildElement(w_index);
					retval += elem.countSegments(false);
				}
			}

			else
			{
				AbstractMessageElement child = children.getAt(w_index);

				if (definition.group.children[w_index].kind == 0 && definition.group.children[w_index].maxRepeat == 1)
				{
					if (child == null || child.getSegmentNumber() < 0)
					{
						continue;
					}

					retval++;
                }

				else if (child != null)
				{
					retval += child.countSegments(true);
				}
			}
		}

		return retval;
	}

    /**
     * Starts at 1 for this group itself and adds counts only from non-segment children; segment
     * slots add nothing here.
     */
    final int countFields(boolean useSituational)
    {
        int retval = 1;

        for (int w_index = 0; w_index < definition.group.childCount; w_index++)
        {
            if (null != children.getAt(w_index) || (!useSituational && definition.group.children[w_index].required))
            {
                if (definition.group.children[w_index].kind != 0)
                {
                    retval += getChildElement(w_index).countFields(useSituational);
                }
            }
        }

        return retval;
    }

    /**
     * Starts at 0 and, like countFields, adds counts only from non-segment children that exist or,
     * outside situational mode, are required.
     */
    final int countRepeats(boolean useSituational)
    {
        int retval = 0;

        for (int w_index = 0; w_index < definition.group.childCount; w_index++)
        {
            if (null != children.getAt(w_index) || (!useSituational && definition.group.children[w_index].required))
            {
                if (definition.group.children[w_index].kind != 0)
                {
                    retval += getChildElement(w_index).countRepeats(useSituational);
                }
            }
        }

        return retval;
    }

    /**
     * Only a group with a parent reports repeats.
     */
    final boolean hasRepeats()
    {
        return parent != null;
    }

    /**
     * Swaps in a new separator state and passes it down to every child that already exists.
     */
    final void clearSeparatorValues(BitWriter newstate)
    {
    	state = newstate;

        for (int index = 0; index < definition.group.childCount; index++)
        {
            AbstractMessageElement elem = children.peekAt(index);

            if (elem!=null)
            {
               elem.clearSeparatorValues(newstate);
            }
        }
    }

    public final byte [] getBinaryValue()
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

    /**
     * Drops the cached path, because the path depends on position, and reinitializes existing
     * children.
     */
    final void initialize()
    {
        pathRef = null;

        for (int type = 0; type < definition.group.childCount; type++)
        {
            AbstractMessageElement elem = children.peekAt(type);

            if (elem != null)
            {
                elem.initialize();
            }
        }
    }

    final MessageElement getFirstLeaf()
    {
        AbstractMessageElement child = children.getAt(0);

        if (child.getMetaData().type == 3)
        {
            return ((SegmentGroup)child).getFirstLeaf();
        }
        // if my first child is a group, I need to descend a level, otherwise my first child is my first leaf
        else
        {
            return child;
        }

    }

    final boolean hasIndexedChild(int index)	// do we have a child at this index?
    {
        return children.getAt(index) != null;
    }


    final MessageItemDef getDefinition()
    {
        return definition;
    }

    /**
     * Turns the label into a code through the owning definitions; -1 means unknown. When the
     * group's labels map has that code, its text is appended and true is returned; otherwise value
     * is left unchanged.
     */
    public final boolean getUserData(String label, StringBuffer value)
    {
        int code = parser.owner.owner.indexOfName(label);

        if(code != -1 && definition.labels != null && definition.labels.containsKey(new Integer(code)))
        {
            value.append((String)definition.labels.get(new Integer(code)));

            return true;
        }

        return false;
    }

    final MessageSetDef getSegmentDef()
    {
        return definition.messageSet;
    }

    /**
     * A hidden group leaves its name out of getPath, so its name is added here to make error paths
     * point at the group itself.
     */
    final String getFullPath()
    {
        if (definition.hidden)
        return getPath() + "/" + getName();

        else
        return getPath();
    }

    /**
     * Removes this group's errors and its children's from the list, used when a subtree is
     * detached.
     */
    final void collectErrors(ValidationErrorMap list)
    {
        list.removeError(this);

        for (int i = 0; i < definition.group.childCount; i++)              // for all of my children
        {
            AbstractMessageElement child = children.getAt(i);

            if (child != null)
            {
                child.collectErrors(list);
            }
        }
    }

    /**
     * Undoes getChildElement: finds the same entry (the observer for segments) in the order list,
     * removes it, then empties the slot. An empty slot is left as is.
     */
    final void removeChild(int index)
    {
        AbstractMessageElement child = children.getAt(index);

        if (child != null)
        {
            if (orderedChildren != null)
            {
                Object o = child;

                if (child instanceof AbstractSegment)
                {
                    o = ((AbstractSegment)child).getObserver();
                }

                int oindex = orderedChildren.indexOf(o);

                if (oindex >= 0)
                {
                    orderedChildren.remove(oindex);
                }
            }

            children.clearAt(index);
        }
    }


    public final AbstractMessageElement[] getItems()
    {
       return children.toArray();
    }

    /**
     * Rebinds a segment to the child definition for slot index, giving it the message set's owner,
     * the composite, the parser and this group as parent.
     */
    public final void visit(AbstractSegment segment, int index)
    {
        MessageItemDef elemdef = definition.group.children[index];

        segment.reattach(definition.messageSet.owner, elemdef.composite, elemdef, parser, this, index);
    }

}
