package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Moniker;

import java.io.EOFException;

/**
 * A NamedMoniker specifies the fair tree position of a structure
 * member or array component within a full tree path.  It combines a name,
 * offset and type to specify this.
 */

public final class NamedMoniker extends Moniker {
    private String name;
    private int offset;
    private int typeInfo;

    public NamedMoniker(String name, int offset, int typeInfo) {
        this.name = name;
        this.offset = offset;
        this.typeInfo = typeInfo;
    }
    public NamedMoniker(String name, int typeInfo) {
        this.name = name;
        this.offset = -101010;
        this.typeInfo = typeInfo;
    }
    /**
     * Constructor for NamedMoniker where name is not present.
     */
    public NamedMoniker(int offset, int typeInfo) {
        this.name = "NO-NAME";
        this.offset = offset;
        this.typeInfo = typeInfo;
    }
    /**
     * Constructor for an 'empty' NamedMoniker, filled in later by readFrom.
     */
    public NamedMoniker() {
    }

    public String toString() {
        if (name.compareTo("NO-NAME")==0)
            return "#" + offset;
        else
            return name;
    }

    /**
     * Gets the relative offset in the fair tree.
     * @return offset in fair tree
     */
    public int getOffset() {
        return offset;
    }

    public int getTypeInfo() {
        return typeInfo;
    }

    final boolean readFrom(PcfDataInput reader, PcfFile ctxt)
        throws EOFException {
        name = reader.readString();
        offset = reader.readCount();
        typeInfo = reader.readCount();
        return true;
    }
}
