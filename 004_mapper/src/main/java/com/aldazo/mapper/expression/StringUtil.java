package com.aldazo.mapper.expression;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StringUtil
{
	/**
	 * Searches a string for the first occurrence of a given char that is not equal to the supplied character
	 * 
	 * @param str
	 *			the string to search
	 * @param c
	 *			the character to avoid
	 * @return the index of the first character that is not the one supplied or -1 if it could not be found
	 */
	public static int indexOfNot (String str, char c)
	{
		return StringUtil.indexOfNot (str, c, 0);
	}

	/**
	 * Searches a string for the first occurrence of a given char that is not equal to the supplied character starting at the supplied index
	 * 
	 * @param str
	 *			the string to search
	 * @param c
	 *			the character to avoid
	 * @return the index of the first character that is not the one supplied or -1 if it could not be found
	 */
	public static int indexOfNot (String str, char c, int start)
	{
		char[] chars = str.toCharArray();

		for (int i = start; i < chars.length; i++)
		{
			if (c != chars[i])
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Searches a string for the first occurrence of a character that isn not in the supplied set of characters
	 * 
	 * @param str
	 *			the string to search
	 * @param validChars
	 *			the set of characters to skip
	 * @return the index of the first character that is not in the set of characters or -1 if it could not be found
	 */
	public static int indexOfNot (String str, String validChars, int start)
	{
		char[] chars = str.toCharArray();

		for (int i = start; i < chars.length; i++)
		{
			if (validChars.indexOf (chars[i]) == -1)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Searches a string for the first occurrence of a given char in a supplied character set
	 * 
	 * @param str
	 *			the string to search
	 * @param charSet
	 *			the set of characters to search for
	 * @return the index of the first character that exists in the set of characters or -1 if it could not be found
	 */
	public static int indexOfAny (String str, String charSet)
	{
		return StringUtil.indexOfAny (str, charSet, 0);
	}

	/**
	 * Searches a string for the first occurrence of a given char in a supplied character set
	 * 
	 * @param str
	 *			the string to search
	 * @param charSet
	 *			the set of characters to search for
	 * @return the index of the first character that exists in the set of characters or -1 if it could not be found
	 */
	public static int indexOfAny (String str, String charSet, int start)
	{
		char[] chars = charSet.toCharArray();

		int index = Integer.MAX_VALUE;

		for (int i = 0; i < chars.length; i++)
		{
			int charPos = str.indexOf (chars[i], start);
			if (charPos != -1)
			{
				index = (charPos < index ? charPos : index);
			}
		}

		return index == Integer.MAX_VALUE ? -1 : index;
	}

	public static int lastIndexOfNot (String str, char c, int start)
	{
		char[] chars = str.toCharArray();

		for (int i = chars.length - 1; i >= 0; i--)
		{
			if (chars[i] != c)
			{
				return i;
			}
		}

		return -1;
	}

	public static int lastIndexOfNot (String str, char c)
	{
		return lastIndexOfNot (str, c, 0);
	}

	public static int lastIndexOfSubstring (String str, String sub)
	{
		// get position of first occurence
		int pos = str.indexOf (sub);
		int count = pos;

		// Do while less then max
		do
		{
			// determine if more occurences
			pos = str.indexOf (sub, count + 1);

			// if found, skimp onwards
			if (pos != -1 && (count + 1) < str.length ())
			{
				count = pos;
			}
		}
		while (pos != -1 && (count + 1) < str.length ());

		return count;
	}

	public static int lastIndexOfChar (String str, char ch)
	{
		// get position of first occurence
		int pos = str.indexOf (ch);
		int count = pos;

		// Do while less then max
		do
		{
			// determine if more occurences
			pos = str.indexOf (ch, count + 1);

			// if found, skimp onwards
			if (pos != -1 && (count + 1) < str.length ())
			{
				count = pos;
			}
		}
		while (pos != -1 && (count + 1) < str.length ());

		return count;
	}

	/**
	 * Removes a character at a position in a sting and returns a new string
	 * 
	 * @param str
	 * 			the string to remove the character from
	 * @param pos
	 * 			the string position to remove the character from
	 */
	public static String remove (String str, int pos)
	{
		return StringUtil.remove (str, pos, 1);
	}
	
	/**
	 * Removes N characters at a position in a sting and returns a new string
	 * 
	 * @param str
	 *			the string to remove the character from
	 * @param pos
	 *			the string position to remove the character from
	 * @param len
	 *			the number of characters to remove
	 */
	public static String remove(String str, int pos, int len)
	{
		StringBuffer sb = new StringBuffer (str.substring (0, pos));
		sb.append (str.substring (pos + len));
		return new String(sb);
	}

	/**
	 * Replaces a character at a certain position with a supplied character
	 * 
	 * @param str
	 *			the string to replace the character in
	 * @param position
	 *			the position to insert the character at
	 * @param ch
	 *			the replacement character
	 * 
	 * @return a new string with the character replaced
	 */
	public static String replaceAt (String str, int position, char ch)
	{
		StringBuffer buf = new StringBuffer (str.substring (0, position));
		buf.append (ch);
		if (position != str.length () - 1)
		{
			buf.append (str.substring (position + 1));
		}
		return new String (buf);
	}
	
	/**
	 * Insert a supplied string into a supplied position within a string, returns a new string
	 * 
	 * @param str
	 * @param position
	 * @param insertString
	 */
	public static String insertAt(String str, int position, String insertString)
	{
		StringBuffer buf = new StringBuffer(str.substring(0, position));
		buf.append(insertString);
		buf.append(str.substring(position));
		return new String(buf);
	}
	
	/**
	 * Creates a string that is a colection of a given character repeated N times
	 * 
	 * @param c
	 * 		character to repeat
	 * @param count
	 * 		the number of times to repeat
	 * @return the string
	 */
	public static String repeat(char c, int count)
	{
		char[] charArray = new char[count];
		for(int i = 0; i < count; i++)
		{
			charArray[i] = c;
		}

		return new String(charArray);
	}

	/**
	 * Works out whether a character is a hexdecimal digit or not
	 * 
	 * @param c
	 *			character to check
	 * @return whether it is a hex digit
	 */
	public static boolean isHexDigit (char c)
	{
		if (Character.isDigit (c))
		{
			return true;
		}
		c = Character.toUpperCase (c);
		return (c >= 'A' && c <= 'F');
	}

	/**
	 * Replaces all instances of one string with another in a string
	 * 
	 * @param string
	 *			the string to process
	 * @param searchString
	 * 			the string to replace
	 * @param replaceString
	 * 			the string that replaces it
	 * 
	 * @return a string which has had all of the occurrences of
	 * 			searchString replaced with replaceString
	 */
	public static String replaceAll(String string, String searchString, String replaceString)
	{
		int c1 = string.indexOf(searchString);
		int c2 = 0;
		StringBuffer buf = new StringBuffer();

		while(c1 != -1)
		{
			// append section of string up to the occurrence
			buf.append(string.substring(c2, c1));
			buf.append(replaceString);

			// now set c2 to the end of the word (that we found)
			c1 = c2 = c1 + searchString.length();
			c1 = string.indexOf(searchString, c1);
		}

		buf.append(string.substring(c2));

		return new String(buf);
	}

	/**
	 * Writes the specified string to the given stream and
	 * then appends "\r\n" to the output stream.
	 *
	 * @param line
	 *             The line to write to the stream.
	 * @exception IOException
	 *             Thrown if the supplied line could not be written to
	 *				the given output stream.
	 */
	public static void writeLine(OutputStream stream, String line)
		throws IOException
	{
		stream.write(line.getBytes());
		stream.write("\r\n".getBytes());
	}

	/**
	 * Reads a line from the the given stream.
	 * <p>
	 * A line of text is terminated by a '\r' or '\n' or by the
	 * end of the stream. One further character after the terminator
	 * is always consumed, which is the second character of a
	 * terminator pair. If no characters exist between the start
	 * of the line and the terminator then an empty string is returned.
	 *
	 * @return A newly allocated string containing the line
	 *         read from the stream.
	 * @exception IOException
	 *             Thrown if the line cannot be read.
	 */
	public static String readLine(InputStream stream)
		throws IOException
	{
		StringBuffer str = new StringBuffer();

		char c;

		while (true)
		{
			// Get the next character
			int next = stream.read();

			if (next == -1 || next == '\r' || next == '\n')
			{
				break;
			}

			c = (char) next;

			// Add the next character to the string buffer
			str.append(c);
		}

		// Now consume the last character in the pair (the newline)
		stream.read();

		// Return the string representation of the read line
		return new String(str);
	}

	public static byte[] stringToBytes(String str)
	{
		byte[] bytes = new byte[str.length()*2];

		int byteIndex = 0;
		for(int index=0; index < str.length(); index++)
		{
			// most significant byte split out and stored
			bytes[byteIndex++] = (byte) ((str.charAt(index) >> 8) & 0xFF);
			bytes[byteIndex++] = (byte) ((str.charAt(index)) & 0xFF);
		}
		return bytes;
	}

	public static String bytesToString(byte[] bytes)
	{

		StringBuffer buf = new StringBuffer();
		buf.ensureCapacity(bytes.length/2);
		for(int i = 0; i<bytes.length; i+=2)
		{
			buf.append((char) ((bytes[i] << 8) | (bytes[i + 1] & 0xFF)));
		}

		return buf.toString();
	}

	public static void copy(StringBuffer buf1, StringBuffer buf2)
	{
		buf1.setLength(buf2.length());

		for(int i = 0; i < buf2.length(); i++)
		{
			buf1.setCharAt(i, buf2.charAt(i));
		}
	}

	public static boolean endsWith(StringBuffer buf, String s)
	{
		if(buf.length() < s.length())
		{
			return false;
		}

		for(int i = 0, end = buf.length() - s.length(); i < s.length(); i++, end++)
		{
			if(buf.charAt(end) != s.charAt(i))
			{
				return false;
			}
		}

		return true;
	}
}
