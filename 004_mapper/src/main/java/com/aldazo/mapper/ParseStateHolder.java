/*
 * Keeps one MessageState per thread, created on first use through the ThreadLocal initial value.
 */
package com.aldazo.mapper;

final class ParseStateHolder
extends ThreadLocal
{
	private final MapperImpl mapper;

	ParseStateHolder(MapperImpl mapper)
	{
		super();
		this.mapper = mapper;
	}

	protected Object
	initialValue()
	{
		return new MessageState();
	}

	final MessageState
	current()
	{
		Object current = this.get();

		// Replaces a null that a set(null) left behind.
		if (null == current)
		{
			current = this.initialValue();
			this.set(current);
		}

		return (MessageState)current;
	}
}
