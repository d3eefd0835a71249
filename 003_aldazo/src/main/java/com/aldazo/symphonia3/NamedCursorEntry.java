/*
 * Pairs a name with a StateFrame and a position that starts at zero.
 */
package com.aldazo.symphonia3;

final class NamedCursorEntry
{
    String name;
    StateFrame state;
    int position;
    
    NamedCursorEntry(String name, StateFrame state)
    {
        this.name = name;
        this.state = state;
        this.position = 0;
    }
}
