package com.aldazo.symphonia3;

/**
 * Empty marker type for the CursorSnapshot constructor used by TextCursor
 */
class PrivateConstructorTag
{
}
