/*
 * Forms the abstract base for elements that each stand for one segment, holding the separator
 * context, the segment's number and whether the segment is required. Counting reaches a segment
 * only through findChildIndex, which counts it as exactly one; the other count methods throw.
 * writeState and readState handle the index, the segment number and the required flag in one fixed
 * order, so the two must change together.
 */
package com.aldazo.symphonia3;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

abstract class SegmentElement extends AbstractMessageElement
{

    protected SegmentElement(AbstractMessageElement parent, int index, BitWriter separators, int segmentNumber, boolean required)
    {
        super(parent, index);
        this.segmentNumber = segmentNumber;
        this.required = required;
        context = separators;
    }

    protected BitWriter context;

    protected int segmentNumber;

    protected boolean required;

    /**
     * Leaves every field at its default; readState later restores the index, segment number and
     * required flag, but not the context.
     */
    protected SegmentElement()
    {
    }

    final BitWriter getSeparators()
    {
        return context;
    }

    public final int getSegmentNumber()
    {
        return segmentNumber;
    }

    final boolean isRequired()
    {
        return required;
    }

    final void setSegmentNumber(int number)
    {
        segmentNumber = number;
    }

    final int findChildIndex(String path, int action, boolean countZeroRepeats)
    {
        // A null or empty path with action 1 or 2 counts this segment as one. Any other path or
        // action is rejected.
        if((path == null || path.length() == 0) && (action == 1 || action == 2))
            return 1;
        else
            throw new BadParameterException("Bad path in count item");
    }

    final int countSegments(boolean countZeroRepeats)
    {
        throw new IllegalOperationException("Internal error");
    }

    final int countFields(boolean countZeroRepeats)
    {
        throw new IllegalOperationException("Internal error");
    }

    final int countRepeats(boolean countZeroRepeats)
    {
        throw new IllegalOperationException("Internal error");
    }

    public final int getSegmentNumberInMessage()
    {
        // Returns the same value as getSegmentNumber.
        return segmentNumber;
    }

    // the segment's own state, written before its fields when it is spilled to disk
    final void writeState(ObjectOutput output) throws IOException
    {
        output.writeInt(index);
        output.writeInt(segmentNumber);
        output.writeBoolean(required);
    }

    final void readState(ObjectInput input) throws IOException
    {
        // Reads in exactly the order writeState wrote: index, segment number, required.
        index = input.readInt();
        segmentNumber = input.readInt();
        required = input.readBoolean();
    }
}
