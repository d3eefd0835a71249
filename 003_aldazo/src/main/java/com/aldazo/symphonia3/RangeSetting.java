/*
 * Holds a minimum, a maximum and an on/off switch read from the binary stream.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

final class RangeSetting
{

    private boolean enabled;
    private int minValue;
    private int maxValue;

    RangeSetting()
    {
        enabled = false;
        minValue = 0;
        maxValue = 0;
    }

    final void readFrom(Stream binaryreader, int i)
        throws IOException
    {
        // The stored boolean is inverted, so a stored true leaves the range disabled; nothing
        // checks that min is at most max.
        enabled = !binaryreader.readBoolean();
        minValue = binaryreader.readInt();
        maxValue = binaryreader.readInt();
    }

    final boolean isEnabled()
    {
        return enabled;
    }

    final int getMinValue()
    {
        return minValue;
    }

    final int getMaxValue()
    {
        return maxValue;
    }
}
