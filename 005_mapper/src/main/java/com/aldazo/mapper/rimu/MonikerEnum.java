package com.aldazo.mapper.rimu;

/**
 * Class to return Moniker back to RIMU in an enumeration.
 */
public interface MonikerEnum
{
    /**
     * Return the next element in the enumeration
     */
    Moniker nextElement( );

    /**
     * Tests if this enumeration contains more elements.
     */
    public boolean hasMoreElements();
}
