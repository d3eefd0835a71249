/*
 * Holds a parent match result and a state stack created on construction.
 */
package com.aldazo.symphonia3;

class FsmOwner
{

    protected MatchResult parent;
    protected StateStack states;

    private FsmOwner()
    {
        states = new StateStack();
    }

    FsmOwner(Context context)
    {
        this();
    }
}
