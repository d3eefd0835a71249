/*
 * Holds one state frame: a position, a list of positions, the item definition in force and an
 * entry list; the no-argument form starts with empty lists.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

final class StateFrame
{
    int position;
    IntList positions;
    
    MessageItemDef rule;
    EntryList context;
    
    StateFrame()
    {
        this.positions = new IntList();
        this.context = new EntryList();
    }
    
    StateFrame(int position, IntList positions, MessageItemDef rule, EntryList context)
    {
        this.position = position;
        this.positions = positions;
        
        this.rule = rule;
        this.context = context;
    }
}
