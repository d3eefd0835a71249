/*
 * Holds one field definition read from the binary stream: its name, attribute and type code, plus
 * either a value index or, when the index is -1, a literal value. Type code 9 also links the field
 * to a header looked up in the document.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

final class FieldInfo
{

    public String name;
    public int attribute;
    private int typeCode;
    public SegmentHeader target;
    private int valueIndex;
    public String literalValue;

    FieldInfo()
    {
        valueIndex = -1;
        typeCode = -1;
    }

    public final int getValueIndex()
    {
        return valueIndex;
    }

    public final int getTypeCode()
    {
        return typeCode;
    }

    public final void readFrom(Stream binaryreader, PcfDocument pcfdocument)
        throws IOException
    {
        name = binaryreader.readString();
        attribute = binaryreader.readInt();
        typeCode = binaryreader.readInt();
        // For type 9 the extra int is a document entry index, and target and primaryRule both
        // point at the same header.
        if(9 == typeCode)
        {
            int i = binaryreader.readInt();
            primaryRule = target = pcfdocument.getEntry(i);
        }
        valueIndex = binaryreader.readInt();
        if(-1 == valueIndex)
            literalValue = binaryreader.readString();
    }

    /**
     * Expects readFrom to have run; with index -1 the answer depends on the literal, so an empty
     * literal means no value.
     */
    public final boolean hasValue()
    {
        if(valueIndex != -1)
            return true;
        return literalValue.length() != 0;
    }

    // the value index and type code under the names the field handlers use
    public final int getIndex()
    {
        return valueIndex;
    }

    public final int getCode()
    {
        return valueIndex;
    }

    public final int getType()
    {
        return typeCode;
    }

    public final int getComponentType()
    {
        return typeCode;
    }

    // the header of the referenced type under the name the repeat handler uses
    public SegmentHeader primaryRule;
}
