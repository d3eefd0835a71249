/*
 * Parses and evaluates a boolean condition built as a right-nested chain: each node holds one
 * ConditionChain, an operator byte and, when that byte is nonzero, another node read straight
 * after it. readFrom must run before evaluate or describe, since both use left without a null
 * check. Both methods recurse down the right links, so chains a, b, c read with operators 2 then 5
 * combine as a or (b xor c).
 */
package com.aldazo.symphonia3;

import java.io.IOException;

final class CompoundCondition
{

    public static final int TYPE_NONE = 0;
    public static final int TYPE_SIMPLE = 1;
    public static final int TYPE_TABLE = 2;
    public static final int TYPE_RANGE = 3;
    public static final int TYPE_LIST = 4;
    public static final int TYPE_FIELD = 5;
    public static final int TYPE_COMPOUND = 6;
    public static final int SCOPE_DEFAULT = 0;
    public static final int SCOPE_LOCAL = 1;
    public static final int SCOPE_GLOBAL = 2;
    public static final int STATE_NONE = 0;
    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 2;
    public static final int STATE_ANY = 3;
    public static final int FLAG_CLEAR = 0;
    public static final int FLAG_SET = 1;
    public static final byte MARK_FIRST = 1;
    public static final byte MARK_SECOND = 2;
    public ConditionChain left;
    public CompoundCondition right;
    public int operator;

    CompoundCondition()
    {
        operator = 0;
    }

    /**
     * Recursion stops at the first zero operator byte, which leaves right null; every nested read
     * gets the same int argument.
     */
    final void readFrom(Stream binaryreader, int i)
        throws IOException
    {
        left = new ConditionChain();
        left.readFrom(binaryreader, i);
        operator = binaryreader.readByte() & 0xff;
        if(operator != 0)
        {
            right = new CompoundCondition();
            right.readFrom(binaryreader, i);
        }
    }

    /**
     * When right exists, both sides are evaluated before combining, with no short-circuit; a
     * BadParameterException from any node in the chain makes the whole result false.
     */
    final boolean evaluate(AbstractMessageElement abstractmessageelement)
    {
        try
        {
            boolean flag = left.evaluate(abstractmessageelement);
            boolean flag1 = false;
            if(right != null)
                flag1 = right.evaluate(abstractmessageelement);
            switch(operator)
            {
            case 0:
                return flag;

            case 3:
                return !flag && !flag1;

            case 2:
                return flag || flag1;

            // Exclusive or: flag true and flag1 false give (true) && (true), so true; equal inputs
            // give false.
            case 5:
                return (!flag || !flag1) && (flag || flag1);

            case 6:
                return flag && flag1 || !flag && !flag1;
            }
            // Operator codes not handled above, such as 1 or 4, fall back to the left result
            // alone.
            return flag;
        }
        catch(BadParameterException ex)
        {
            return false;
        }
    }

    final String describe()
    {
        String s = new String();
        String s1 = left.describe();
        s = s + s1;
        if(right != null)
        {
            switch(operator)
            {
            case 2:
                s += " or ";
                break;

            case 3:
                s += " nor ";
                break;

            case 5:
                s += " xor ";
                break;

            case 6:
                s += " nxor ";
                break;
            }
            String s2 = right.describe();
            s = s + s2;
        }
        return s;
    }
}
