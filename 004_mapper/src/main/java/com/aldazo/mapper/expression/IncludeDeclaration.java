/*
 * Reads an include declaration in stream order: a name, a label, an int count, then that many
 * named monikers read against the shared file context; check accepts it unconditionally.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Moniker;

import java.io.EOFException;
import java.util.Map;

/**
 * IncludeDeclaration is a parsed MAPPER-PCF declaration of
 * a view-only declaration of a GLOBAL or PROCEDURE.
 */

final class IncludeDeclaration extends Declaration {
    Moniker[] monikers;
    String label;
    
    final boolean read (PcfDataInput reader, PcfFile ctxt) throws EOFException {
        name = reader.readString();
        label = reader.readUnicodeString();
        // A count of zero yields an empty array; a negative count throws
        // NegativeArraySizeException.
        int count = reader.readInt();
        monikers = new Moniker[count];
        for (int i=0; i<count; i++) {
            monikers[i] = new NamedMoniker();
            ((NamedMoniker)monikers[i]).readFrom(reader,ctxt);
        }
        return true;
    }
    
    final boolean check (Map symbols, PcfFile node) {
        return true;
    }
}
