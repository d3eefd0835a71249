/*
 * Reads a field descriptor as one flag byte followed by its name; e.g. flag byte 2 sets flagTwo
 * only.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

final class FieldDescriptorReader
{
	private static final byte FLAG_ONE = 0x1;
	private static final byte FLAG_TWO = 0x1 << 1;

	static FieldDescriptor read(Stream reader) throws IOException
	{
		byte flagValue = reader.readByte();
		return new FieldDescriptor(reader.readString(), (flagValue & FLAG_ONE) != 0, (flagValue & FLAG_TWO) != 0, null);
	}
}
