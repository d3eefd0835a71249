/*
 * Reads and evaluates a sequence of conditions joined by and or nand, one link per condition. It
 * uses the same right-leaning shape as CompoundCondition, so A and B nand C means A and (B nand
 * C).
 */
package com.aldazo.symphonia3;

import java.io.IOException;

final class ConditionChain
{

    public Condition condition;
    public ConditionChain next;
    public int connector;

    ConditionChain()
    {
        connector = 0;
    }

    public final void readFrom(Stream binaryreader, int i)
        throws IOException
    {
        condition = new Condition();
        condition.readFrom(binaryreader, i);
        // A zero connector ends the chain; any other value means another link follows in the
        // stream.
        connector = binaryreader.readByte() & 0xff;
        if(connector != 0)
        {
            next = new ConditionChain();
            next.readFrom(binaryreader, i);
        }
    }

    public final boolean evaluate(AbstractMessageElement abstractmessageelement)
    {
        // The condition and the rest of the chain are both always evaluated. Connector 4 is true
        // unless both results are true, and unknown connectors keep the condition's own result.
        boolean flag = condition.evaluate(abstractmessageelement);
        boolean flag1 = false;
        if(next != null)
            flag1 = next.evaluate(abstractmessageelement);
        switch(connector)
        {
        case 0:
            return flag;

        case 1:
            return flag && flag1;

        case 4:
            return !flag || !flag1;
        }
        return flag;
    }

    public final String describe()
    {
        String s = new String();
        String s1 = condition.describe();
        s = s + s1;
        if(next != null)
        {
            switch(connector)
            {
            case 1:
                s += " and ";
                break;

            case 4:
                s += " nand ";
                break;
            }
            String s2 = next.describe();
            s = s + s2;
        }
        return s;
    }
}
