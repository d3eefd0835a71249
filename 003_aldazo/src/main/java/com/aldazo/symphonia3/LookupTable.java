/*
 * Maps names to ints in two hash tables read from the binary stream, and answers lookups by name
 * through a one-element result array. ResolvedReference consults the primary table first and falls
 * back to the secondary one.
 */
package com.aldazo.symphonia3;

import java.io.IOException;
import java.util.Hashtable;

final class LookupTable
{

    private int version;
    private Hashtable primaryTable;
    private Hashtable secondaryTable;

    LookupTable()
    {
        // The version stays -1 until readFrom runs.
        version = -1;
        primaryTable = new Hashtable();
        secondaryTable = new Hashtable();
    }

    final void readFrom(Stream binaryreader, int i)
        throws IOException
    {
        // Stream order is an int, then the secondary pairs, then the primary pairs, with each list
        // prefixed by its count. A count of zero or less reads no pairs, and a repeated name keeps
        // its last value.
        version = binaryreader.readInt();
        int j = binaryreader.readInt();
        for(int k = 0; k < j; k++)
        {
            String s = binaryreader.readWideString();
            int l1 = binaryreader.readInt();
            Integer integer = new Integer(l1);
            secondaryTable.put(s, integer);
        }

        int l = binaryreader.readInt();
        for(int i1 = 0; i1 < l; i1++)
        {
            String s1 = binaryreader.readWideString();
            int i2 = binaryreader.readInt();
            Integer integer1 = new Integer(i2);
            primaryTable.put(s1, integer1);
        }

    }

    final boolean hasEntries()
    {
        return secondaryTable.size() != 0 || primaryTable.size() != 0;
    }

    final int getVersion()
    {
        return version;
    }

    final boolean lookupPrimary(String s, int result[])
    {
        // The result array must have at least one slot. It is written only on a hit, so on a miss
        // it keeps whatever the caller put there.
        Integer integer = (Integer)primaryTable.get(s);
        if(integer != null)
        {
            result[0] = integer;
            return true;
        } else
        {
            return false;
        }
    }

    final boolean lookupSecondary(String s, int result[])
    {
        Integer integer = (Integer)secondaryTable.get(s);
        if(integer != null)
        {
            result[0] = integer;
            return true;
        } else
        {
            return false;
        }
    }

    // the index of the field that holds the type, under the names the field handlers use
    final int getIntValue()
    {
        return version;
    }

    final int getIndex()
    {
        return version;
    }

    final int getElementTarget()
    {
        return version;
    }

    final int getTypeField()
    {
        return version;
    }
}
