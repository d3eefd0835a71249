package com.aldazo.mapper.expression;

import java.io.InputStream;

/**
 * An input stream together with the offset and length of the data to read from it.
 */
public final class ExternalSource
{
	/**
	 * Stream to read from
	 */
	public final InputStream stream;

	/**
	 * The offset that we should start in, in the stream
	 */
	public final int offset;

	/**
	 * The amount that we should read from the stream
	 */
	public final int length;

	/**
	 * Creates a source that starts at offset 0 of the stream
	 */
	ExternalSource (InputStream tag, int aLen)
	{
		this.stream = tag;
		this.length = aLen;
		this.offset = 0;
	}

	/**
	 * Creates a source that starts at the given offset of the stream
	 */
	ExternalSource (InputStream tag, int aLen, int aOffset)
	{
		this.stream = tag;
		this.length = aLen;
		this.offset = aOffset;
	}
}
