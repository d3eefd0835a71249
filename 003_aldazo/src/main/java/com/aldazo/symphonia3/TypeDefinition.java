/*
 * Holds a named list of label pairs read from the binary stream and answers whether a string is
 * one of their primary labels; Condition uses it for table-membership tests.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

final class TypeDefinition
{

    private String name;
    private LabelPair entries[];

    TypeDefinition()
    {
        entries = null;
    }

    final void readFrom(Stream binaryreader, int i, boolean flag)
        throws IOException
    {
        name = binaryreader.readString();
        int j = binaryreader.readInt();
        entries = new LabelPair[j];
        for(int k = 0; k < j; k++)
        {
            entries[k] = new LabelPair();
            entries[k].read(binaryreader, i, flag);
        }

    }

    /**
     * A linear, case-sensitive scan; entries stays null until readFrom runs.
     */
    final boolean containsEntry(String s)
    {
        for(int i = 0; i < entries.length; i++)
        {
            String s1 = entries[i].getPrimary();
            if(s1.equals(s))
                return true;
        }

        return false;
    }

    final String getName()
    {
        return name;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    final LabelPair[] getEntries()
    {
        return entries;
    }
}
