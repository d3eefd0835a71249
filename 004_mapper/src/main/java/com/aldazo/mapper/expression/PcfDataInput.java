package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.ValueObject;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A utility class that encapsulates reading the content of a .pcf file.
 */
public final class PcfDataInput
{
/**
 * Leading character-bytes of a valid rimu file
 */
final static String MAGIC_HEADER = "RIMUFILE";

/**
 * Bytes that represents raw true in the rimu file
 */
final static char TRUE_BYTE = 1;

/**
 * Bytes that represents raw false in the rimu file
 */
final static char FALSE_BYTE = 0;

final static int TYPE_TRUE = 1;

final static int TYPE_FALSE = 0;

/**
 * Maximum supported version number
 */
final static int MAX_VERSION = 0x10011;

/**
 * Version number of the stream being read
 */
protected int version;

protected int flags;

/**
 * The actual data input stream.
 */
public InputStream stream;

/**
 * Construct an instance from a binary input stream.
 * The version starts at 0 until a header is read.
 */
public PcfDataInput(InputStream stream)
	throws IOException
{
	super();
	this.stream = stream;
	this.version = 0;
}

/**
 * Construct an instance from a binary input stream with a known version.
 */
public PcfDataInput(InputStream stream, int version)
	throws IOException
{
	super();
	this.stream = stream;
	this.version = version;
}

/**
 * Return true if the stream contains a valid pcf header, false otherwise.
 * Also reads the version number of the pcf file and
 * stores them for later use if true value is returned.
 */
final boolean isValidHeader()
{
	try{
		final int LEN = MAGIC_HEADER.length();
		byte	buffer[] = new byte[LEN];
		
		if (this.readFully(buffer) != LEN)
		{
			return false;
		}
		if (new String(buffer).compareTo(MAGIC_HEADER) != 0)
		{
			return false;
		}

		this.version = this.readShort()<<16 | this.readShort();
		return this.version <= MAX_VERSION;
	}
	catch(IOException e)
	{
		return false;
	}
}

/**
 * Return the version number in the current rimu file
 */
public final int getVersion()
{
	return this.version;
}

/**
 * Set the version number to use when reading the stream.
 * This affects the reading of many data items, so it is set
 * automatically by isValidHeader().
 */
public final void setVersion(int version)
{
	this.version = version;
}

/**
 * Convenience function to read back a boolean value.
 */
public final boolean readBoolean()
	throws EOFException
{
	return this.readByte() != 0;
}

/**
 * Convenience function to read back a string value.
 */
public final String readString()
	throws EOFException
{
	try{
		// get size of string
		int length = this.readByte();
		if (length == -1)
		{
			throw new EOFException();
		}
		// version 0x10005 upwards use an int count after a 0xFF length
		if (length == 0xFF &&
			this.version >= 0x10005)
		{
			length = this.readCount();
		}
		
		byte[] buffer = this.readBlock(length);
		if (buffer == null)
		{
			return null;
		}

		return new String(buffer);
	}
	catch(EOFException e)
	{
		throw e;
	}
}

/**
 * Read the given number of bytes, growing the result only as data arrives.
 * Returns null if the stream reports an error.
 */
private byte[] readBlock(int length)
	throws EOFException
{
	if (length < 0)
	{
		throw new EOFException();
	}
	int chunkSize = Math.min(length,PcfFile.DEFAULT_BUFFER_SIZE);
	ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
	byte[] chunk = new byte[chunkSize];
	int remaining = length;
	try{
		while (remaining > 0)
		{
			int readThisTime = this.stream.read(chunk,0,Math.min(chunk.length,remaining));
			if (readThisTime == -1)
			{
				throw new EOFException();
			}
			out.write(chunk,0,readThisTime);
			remaining -= readThisTime;
		}
	}
	catch(EOFException e)
	{
		throw e;
	}
	catch(IOException e)
	{
		return null;
	}
	return out.toByteArray();
}

/**
 * Convenience function to read back a short string value.
 */
public final String readShortString()
	throws EOFException
{
	try{
		// get size of string
		int length = this.readShort();
		if (length == -1)
		{
			throw new EOFException();
		}
		
		byte[] buffer = this.readBlock(length);
		if (buffer == null)
		{
			return null;
		}

		return new String(buffer);
	}
	catch(EOFException e)
	{
		throw e;
	}
}

/**
 * Convenience function to read back a ucs-2 string value.
 */
public final String readUnicodeString()
	throws EOFException
{
	int		length;
	
	try{
		// get size of string
		length = this.readByte();
		if (-1 == length)
		{
			throw new EOFException();
		}
		// version 0x10005 upwards use an int count after a 0xFF length
		if ((0xFF == length) &&
			(this.version >= 0x10005))
		{
			length = this.readCount();
		}
		if (this.version <= 0x10005)
		{
			byte[] buffer = this.readBlock(length);
			if (buffer == null)
			{
				return null;
			}

			return new String(buffer);
		}
		else
		{
			if (length < 0 || length > Integer.MAX_VALUE / 2)
			{
				throw new EOFException();
			}
			byte[] buffer = this.readBlock(length * 2);
			if (buffer == null)
			{
				return null;
			}

			return new String(buffer,"UnicodeLittle");
		}
	}
	catch(EOFException e)
	{
		throw e;
	}
	catch(IOException e)
	{
		return null;
	}
}

/**
 * Convenience function to read back a specific number of bytes.
 */
public final int readFully(byte[] buffer)
	throws EOFException
{
	try{
		int bytesExpected = buffer.length;
		int bytesRead = 0;
		int readThisTime;
		while (bytesRead != bytesExpected)
		{
			readThisTime = this.stream.read(buffer,bytesRead,bytesExpected - bytesRead);
			if (readThisTime == -1)
			{
				throw new EOFException();
			}
			bytesRead += readThisTime;
		}

		return bytesRead;
	}
	catch(EOFException e)
	{
		throw e;
	}
	catch(IOException e)
	{
		return 0;
	}
}

/**
 * Convenience function to read back a byte value.
 */
public final int readByte()
	throws EOFException
{
	try{
		int value = this.stream.read();
		if (value == -1)
		{
			throw new EOFException();
		}
		
		return value;
	}
	catch(EOFException e)
	{
		throw e;
	}
	catch(IOException e)
	{
		return 0;
	}
}

/**
 * Convenience function to read back an int value.
 */
public final int readInt()
	throws EOFException
{
	try{
		long value = this.stream.read();
		if (value == -1)
		{
			throw new EOFException();
		}
		value |= (long)this.stream.read() << 8;
		value |= (long)this.stream.read() << 16;
		value |= (long)this.stream.read() << 24;
		
		return (int)value;
	}
	catch(EOFException e)
	{
		throw e;
	}
	catch(IOException e)
	{
		return 0;
	}
}

/**
 * Convenience function to read back an int value.
 */
public final int readCount()
	throws EOFException
{
	return this.readInt();
}

/**
 * Convenience function to read back a short value.
 */
public final int readShort()
	throws EOFException
{
	try{
		int value = this.stream.read();
		if (value == -1)
		{
			throw new EOFException();
		}
		value |= this.stream.read() << 8;
		
		return value;
	}
	catch(EOFException e)
	{
		throw e;
	}
	catch(IOException e)
	{
		return 0;
	}
}


/**
 * Convenience function to read back a double-precision value.
 */
public final double readDouble()
	throws EOFException
{
	long aHalf;

	aHalf = this.readInt() & 0xFFFFFFFFL;
	return Double.longBitsToDouble(aHalf + ((long)this.readInt() << 32));
}


/**
 * Convenience function to read a match chunk.  If the given string
 * does not match the current stream contents, returns false.
 */
public final boolean expectString(String match)
	throws EOFException
{
	try{
		byte[] buffer = new byte[match.length()];
		int readCount = this.readFully(buffer);
		if (readCount == -1)
		{
			throw new EOFException();
		}
		if (readCount != match.length())
		{
			return false;
		}
		if (new String(buffer).compareTo(match) != 0)
		{
			return false;
		}

		return true;
	}
	catch(EOFException e)
	{
		throw e;
	}
}

/**
 * Convenience function to read in an array of ints
 */
public final int[] readIntArray()
	throws EOFException
{
	int size = this.readInt();
	if (size < 0)
	{
		throw new EOFException();
	}
	int[] value = new int[Math.min(size,PcfFile.DEFAULT_BUFFER_SIZE)];
	for (int i = 0; i < size; i++)
	{
		if (i == value.length)
		{
			int[] larger = new int[(int)Math.min((long)size,2L * value.length)];
			System.arraycopy(value,0,larger,0,value.length);
			value = larger;
		}
		value[i] = this.readCount();
	}
	return value;
}


/**
 * Function to read in an array of bytes
 */
public final byte[] readBytes()
	throws EOFException
{
	int size = this.readCount();
	byte[] value = this.readBlock(size);
	if (value == null)
	{
		return new byte[0];
	}
	
	return value;
}

/**
 * Function to read in a primitive rimu value
 */
public final ValueObject readValue()
	throws EOFException
{
	switch(this.readByte())
	{
		case 0: // boolean
			return new ValueObject(this.readBoolean());
		case 1:
			return new ValueObject(this.readCount());
		case 2:
			return new ValueObject(this.readDouble());
		case 3:
			return new ValueObject(this.readUnicodeString());
		case 4: // null
			ValueObject	value0 = new ValueObject();
			value0.setNull();
			return value0;
		case 5: // empty
			ValueObject	value1 = new ValueObject();
			value1.setEmpty();
			return value1;
		case 6: // opaque
			return new ValueObject(this.readBytes());
	}
	
	return null;
}

}
