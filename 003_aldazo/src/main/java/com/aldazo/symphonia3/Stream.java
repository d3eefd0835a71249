/*
 * Reads big-endian integers, doubles and length-prefixed strings from an input source through a
 * 2048-byte buffer. Each constructor opens or takes the source and fills the buffer once. Every
 * typed read then draws bytes one at a time through readByte or readUnsignedByte. Those refill the
 * buffer when position reaches available and throw EOFException once the source is exhausted.
 * Narrow strings use one byte per character and wide strings use two, both after a 16-bit length.
 */
package com.aldazo.symphonia3;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

final class Stream
{
   private byte[]      buffer;

   private InputStream input;

   /**
    * position is the next unread byte in buffer, and available is the count filled by the last
    * read, -1 at end of input.
    */
   private int         position   = 0;
   private int         available;

   Stream(String fileName) throws java.io.IOException
   {
      buffer = new byte[2048];
      input = new java.io.FileInputStream(fileName);
      // If this first fill returns -1 or a short count, the first read call refills before using
      // the buffer.
      available = input.read(buffer);
   }

   Stream(java.net.URL fileURL) throws java.io.IOException
   {
      buffer = new byte[2048];
      input = fileURL.openStream();
      available = input.read(buffer);
   }

   Stream(File f) throws IOException
   {
      buffer = new byte[2048];
      input = new java.io.FileInputStream(f);
      available = input.read(buffer);
   }

   /**
    * The caller's stream is used as it is, and nothing in this class closes it.
    */
   Stream(InputStream secretInput) throws IOException
   {
      buffer = new byte[2048];
      input = secretInput;
      available = input.read(buffer);
   }

   final boolean readBoolean() throws IOException
   {
      return readByte() != 0;
   }

   final int readInt() throws IOException
   {
      // Four bytes, most significant first: 00 00 01 02 gives 258.
      return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | (readUnsignedByte());
   }

   final long readLong() throws IOException
   {
      return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | (readUnsignedByte());
   }

   final short readShort() throws IOException
   {
      return (short)( (readUnsignedByte() << 8) | (readUnsignedByte()) );
   }

   private final char readChar() throws IOException
   {
      return (char)(readByte() & 255);
   }

   final String readString() throws IOException
   {
      // The length is a signed 16-bit count of characters, not bytes; 0 returns the empty string
      // without allocating an array.
      int stringLength = readShort();

      if(stringLength==0)
         return "";

      char stringBuffer[] = new char[stringLength];
      for(int i=0;i<stringLength;i++)
         stringBuffer[i] = readChar();

      return new String(stringBuffer);
   }

   final String readWideString() throws IOException
   {
      int stringLength = readShort();

      if(0 == stringLength)
         return "";

      char stringBuffer[] = new char[stringLength];
      for(int i=0;i<stringLength;i++)
         stringBuffer[i] = (char)readShort();

      return new String(stringBuffer);
   }

   // One byte; 255 escapes to two bytes, and 65535 there escapes to four bytes
   final int readCompactInt() throws IOException
   {
      // Example: 0x05 gives 5, FF 01 00 gives 256, and FF FF FF followed by four bytes gives the
      // int read by readInt.
      int smallInteger = (int)(readByte() & 255);
      if(smallInteger != 255)
         return smallInteger;

      int mediumInteger = (int)(readShort() & 65535);
      return (mediumInteger != 65535)? mediumInteger: readInt();
   }

   final double readDouble() throws IOException
   {
      long b[] = new long[8];
      
      // The bytes are widened to long before shifting so the upper shifts keep their bits. Most
      // significant byte first, they form the IEEE 754 pattern that longBitsToDouble converts.
      b[0] = (readUnsignedByte() & 255);
      b[1] = (readUnsignedByte() & 255);
      b[2] = (readUnsignedByte() & 255);
      b[3] = (readUnsignedByte() & 255);
      b[4] = (readUnsignedByte() & 255);
      b[5] = (readUnsignedByte() & 255);
      b[6] = (readUnsignedByte() & 255);
      b[7] = (readUnsignedByte() & 255);

      long doubleBytes =
         (b[0] << 56) |
         (b[1] << 48) |
         (b[2] << 40) |
         (b[3] << 32) |
         (b[4] << 24) |
         (b[5] << 16) |
         (b[6] << 8) |
         (b[7] << 0);

      return Double.longBitsToDouble(doubleBytes);
   }

   final byte readByte() throws IOException
   {
      // The buffer is refilled only when fully consumed; a read may return fewer than 2048 bytes,
      // and available records how many are valid.
      if(position >= available)
      {
         position = 0;
         available = input.read(buffer);
         if(available == -1)
            throw new EOFException();
      }
      position++;
      return buffer[position-1];
   }

   private final int readUnsignedByte() throws IOException
   {
      if(position >= available)
      {
         position = 0;
         available = input.read(buffer);
         if(available == -1)
            throw new EOFException();
      }
      position++;
      byte b = buffer[position-1];
      // Maps the signed byte to 0–255, so -1 becomes 255.
      return (b >= 0)?(int)b:256 + b;
   }
}
