/*
 * Holds a cursor's position and remaining count; instances are built through the tag constructor
 * and are read and written only through the static accessors.
 */
package com.aldazo.symphonia3;

class CursorSnapshot
{
	private int position;
	private int remaining;

	private CursorSnapshot()
	{

	}

	CursorSnapshot(PrivateConstructorTag tag)
	{
		this();
	}

	static int setPosition(CursorSnapshot snapshot, int value)
	{
		return snapshot.position = value;
	}

	static int setRemaining(CursorSnapshot snapshot, int value)
	{
		return snapshot.remaining = value;
	}

	static int getPosition(CursorSnapshot snapshot)
	{
		return snapshot.position;
	}

	static int getRemaining(CursorSnapshot snapshot)
	{
		return snapshot.remaining;
	}
}
