/*
 * Represents one parsed segment: it copies itself, writes itself through a BitWriter token state,
 * and parses itself from a ParseInput into its children array of field elements. Clone and attach
 * both build a new SegmentCodec with the same definitions, index and segment number, then
 * re-attach each non-null child to the copy. checkRules walks field slots up to the last index
 * that beginSegment reports, puts separators between slots and builds throwaway elements for
 * absent fields. parseSelf reads the header, parses slots in order, reports surplus separators,
 * pops the context stack once, checks conditions, handles trailing data and finally applies any
 * collected values.
 */
package com.aldazo.symphonia3;

import java.util.HashMap;

final class SegmentCodec extends AbstractSegment {

    public final MessageElement Clone() {
        // Clone takes its store from the observer and its separators from this segment's own
        // context. attach takes both from the new parent and links the copy under that parent.
        AbstractSegment cloneElement = new SegmentCodec(getObserver().getStore(), getContext2(), getSegmentDef2(), context, parent, index, getSegmentNumber(), true);
        // Only slots holding a child are filled in the copy, and each gets the child's attach
        // result bound to the copy rather than the child itself.
        for (int i = 0; i < getLayout().getFieldCount(); i++)
            if (children[i] != null)
                cloneElement.children[i] = (BaseField)children[i].attach(cloneElement);

        return cloneElement;
    }

    final AbstractMessageElement attach(AbstractMessageElement parentElement) {
        AbstractSegment cloneElement = new SegmentCodec(parentElement.getContext(), getContext2(), getSegmentDef2(), parentElement.getSeparators(), parentElement, index, getSegmentNumber(), true);
        for (int i = 0; i < getLayout().getFieldCount(); i++)
            if (children[i] != null)
                cloneElement.children[i] = (BaseField)children[i].attach(cloneElement);

        return cloneElement;
    }

    /**
     * Returns false only when beginSegment rejects the segment. Otherwise it closes the segment
     * with the layout's end separator and returns true. headerFlags and lastIndex are
     * out-parameters filled by beginSegment.
     */
    final boolean checkRules(BitWriter tokenState, boolean existingOnly, int[] counters) {
        boolean[] headerFlags = new boolean[1];
        int[] lastIndex = new int[1];
        boolean trackEnd = true;
        if (!beginSegment(tokenState, headerFlags, lastIndex, counters))
            return false;
        boolean present;
        // trackEnd stays set only while the token state cannot yet end a tag or its current flag
        // is set. While it holds, lastChild is recomputed per slot.
        if (tokenState.canEndTag() && !tokenState.currentFlag())
            trackEnd = false;
        boolean lastChild = !headerFlags[0];
        boolean includeAll = getLayout().getDefinition().segment.getFields();
        boolean useExtension = getLayout().getDefinition().segment.getExtension();
        tokenState.pushSeparator(16);
        int i = 0;
        do {
            if (i > lastIndex[0])
                break;
            // Slot 0 follows the separator pushed before the loop, and each later slot gets one of
            // its own, so slots 0..n produce n inner separators.
            if (i != 0)
                tokenState.pushSeparator(112);
            if (trackEnd)
                lastChild = i == lastIndex[0] && getLayout().getDefinition().optional;
            present = isChildPresent(i);
            tokenState.setSuspended(present);
            // Existing children check themselves. An absent slot is materialised only when
            // existingOnly is false and one of the include conditions holds.
            if (children[i] != null) {
                children[i].checkRulesWith(lastChild, tokenState, existingOnly, counters);
            } else if ((includeAll || present || trackEnd || useExtension && evaluateChildRule(i)) && !existingOnly) {
                FieldDef fieldDef = getLayout().get(i);
                if (fieldDef.category == 1) {
                    switch (fieldDef.kind) {
                        case 0: // '\0'
                            if (fieldDef.isCustom()) {
                                // A custom text field goes through getOrCreateChild so it is
                                // checked like a stored child. The slot is then cleared again,
                                // leaving children unchanged.
                                getOrCreateChild(i).checkRulesWith(lastChild, tokenState, false, counters);
                                children[i] = null;
                            } else {
                                (new TextElement(getContext2(), fieldDef, offset, this, i, null)).checkRulesWith(lastChild, tokenState, false, counters);
                            }
                            break;

                        case 1: // '\001'
                            (new CompositeElement(getContext2(), fieldDef, tokenState, offset, this, i, null)).checkRulesWith(lastChild, tokenState, false, counters);
                            break;
                    }
                } else {
                    (new RepeatElement(getContext2(), fieldDef, tokenState, offset, this, i, null)).checkRulesWith(lastChild, tokenState, false, counters);
                }
                // After a generated field, trackEnd is dropped for the remaining slots if the
                // header flag was unset and the token state can now end a tag with its flag clear.
                if (trackEnd && !headerFlags[0] && tokenState.canEndTag() && !tokenState.currentFlag())
                    trackEnd = false;
            }
            i++;
        } while (true);
        // A non-optional definition pads every remaining slot with a separator up to the field
        // count. Example: with 5 fields and lastIndex 2, separators are pushed for indexes 3 and
        // 4. With lastIndex -1 the main loop wrote nothing, and the bump to 0 makes the loop start
        // at 1, giving 4 separators for 5 empty fields.
        if (!(getLayout().getDefinition()).optional) {
            if (-1 == lastIndex[0])
                lastIndex[0]++;
            for (lastIndex[0]++; lastIndex[0] < getLayout().getFieldCount(); lastIndex[0]++)
                tokenState.pushSeparator(112);

        }
        tokenState.endSegment(getLayout().getEndSeparator());
        return true;
    }

    /**
     * Returns false if the header cannot be read or the segment's conditions fail; otherwise
     * returns true. The one-element arrays are out-parameters shared with parseChild and
     * checkFieldTrailing.
     */
    final boolean parseSelf(ParseInput inputReader, ValidationErrorMap errorMap, Options parseFlags) {
        HashMap[] hash = new HashMap[1];
        boolean[] separatorsValid = new boolean[1];
        separatorsValid[0] = true;
        int[] segmentNumber = new int[1];

        // Read the segment header
        if (!parseSegmentHeader(inputReader, parseFlags, segmentNumber, separatorsValid))
            return false;

        // Captured before the loop, which may pop the context stack, so parseTrailingData sees the
        // state from before parsing.
        boolean tolerantMode = context.isOpen(0);
        boolean mayHaveTrailing = getLayout().getDefinition().trailing;
        boolean abortOnError = false;
        Options childFlags = new Options();

        // Parsing stops at the field count, when input runs out, when the trailing check fails, or
        // when the context matches the input at level 1.
        for (int slot = 0; slot < getLayout().getFieldCount() && !inputReader.isDone(); ++slot) {
            boolean checkTrailing = context.canEndTag();
            String startCursor = context.currentText();
            String cursorPosition = startCursor;
            // The end position used for the trailing check is the current text unless an end flag
            // is set at this offset, in which case the slot's close text is used.
            if (context.hasEndFlag(offset)) {
                cursorPosition = context.getSlotCloseText(offset);
            }
            // The last slot skips the trailing check and may pop the token stack early
            if (slot == getLayout().getFieldCount() - 1 && !context.hasFlagSet(-1, 64)) {
                checkTrailing = false;
                if (!context.isOpen(0)) {
                    // Records that the stack was already popped here, so the pop after the loop is
                    // skipped and the stack is popped exactly once on every path.
                    abortOnError = true;
                    context.popStack();
                }
            }

            // Parse the child element
            parseChild(slot, getLayout().get(slot), inputReader, errorMap, mayHaveTrailing, separatorsValid, hash, childFlags);

            if (checkTrailing && !checkFieldTrailing(slot, inputReader, mayHaveTrailing, errorMap, startCursor,
                    cursorPosition, separatorsValid))
                break;

            if (context.matchesFrom(inputReader, 1))
                break;
        }

        // Report unnecessary trailing separators
        if (!separatorsValid[0] && context.getErrorCode(ErrorCodes.UnnecessarySeparatorsFoundAtEndOfSegmentError) != 1) {
            getObserver();
            // The error is skipped when the configured level for this code is 1, and that same
            // level is passed as the error's last argument.
            errorMap.addError(this,
                    new ValidationError("", "Unnecessary separators found at end of segment",
                    ErrorCodes.UnnecessarySeparatorsFoundAtEndOfSegmentError, getSegmentNumber(), "",
                    context.getErrorCode(ErrorCodes.UnnecessarySeparatorsFoundAtEndOfSegmentError)));
        }
        if (!abortOnError)
            context.popStack();

        // Check the segment's conditions
        if (getLayout().getSubfieldCount() > 0 && !checkConditions(parseFlags)) {
            return false;
        }

        // Conditions are checked only when the layout has subfields, and a failure returns before
        // trailing data is read.
        parseTrailingData(inputReader, tolerantMode, segmentNumber[0], mayHaveTrailing, parseFlags, errorMap, true);
        // hash[0] stays null unless parseChild stored collected values; when present, they are
        // applied last, after trailing data.
        if (hash[0] != null)
            applyValues(hash[0], errorMap);
        return true;
    }

    /**
     * A null or empty value clears the slot instead of keeping an empty child. Any other value is
     * run through the element's own rule using a new cursor and default options.
     */
    protected final void processCustomElementDuringParse(int slot, MessageElement element, String value, ValidationErrorMap errorMap, boolean force) {
        if (value == null || value.length() == 0) {
            children[slot] = null;
            return;
        } else {
            TextCursor cursor = new TextCursor(value);
            ((AbstractMessageElement)element).applyRuleTo(cursor, errorMap, new Options());
            return;
        }
    }

    /**
     * Both constructors hand everything to AbstractSegment. Clone and attach use this one with
     * copy set to true.
     */
    SegmentCodec(ObjectSpillFile spillFile, SegmentDef segmentDef, MessageItemDef elementDef, BitWriter context, AbstractMessageElement parent, int index, int segmentNumber, boolean copy) {
        super(spillFile, segmentDef, elementDef, context, parent, index, segmentNumber, copy);
    }

    SegmentCodec(ObjectSpillFile spillFile, SegmentDef segmentDef, Descriptor descriptor, BitWriter context, int index, boolean copy) {
        super(spillFile, segmentDef, descriptor, context, index, copy);
    }

    public SegmentCodec() {
    }
}
