package com.aldazo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;

/**
 * Reads message-oriented text data from an input stream.
 * <p>
 * The <code>WrappedInputStream</code> class wraps a stream in message data
 * as messages.  For example, it allows the user to read only the message
 * from an HL7 LLP stream, because it can strip the LLP message headers
 * and trailers.
 * <p>
 * This class is used as follows:
 * <pre>
 *    import java.io.*;
 *    import java.net.*;
 *
 *    String aMessageFromTheStream =
 *       new WrappedInputStream( socket.getInputStream() ).readMessage();
 *    // the o.s. would be opened as:
 *    new WrappedOutputStream( socket.getOutputStream() ).writeMessage(
 *           "Hello, world" );  // prepends and appends the LLP markers
 * </pre>
 * <p>
 * Any valid platform-specific encoding to/from Java characters is supported -
 * usually the local file system encoding.  It can be specified in a constructor
 * like this:
 * <pre>
 *    import java.io.*;
 *
 *    WrappedInputStream wis = new WrappedInputStream(
 *          new FileInputStream( filename ), "utf-8" );
 * </pre>
 *
 * @see java.io.InputStreamReader
 * @see java.io.FileReader
 * @see WrappedOutputStream
 */


public final class WrappedInputStream
{
	/**
	  * Construct a message stream for the specified input stream.
	  * <p>
	  * @param stream input stream of default char sequence
	  * @exception IOException if an I/O error occurs
 	  * @see #WrappedInputStream( InputStream, String )
	  */
	public WrappedInputStream( final InputStream stream ) throws IOException
	{
		reader = new InputStreamReader( stream );
		header = HL7_LLP_HEADER.toCharArray();
		trailer = HL7_LLP_TRAILER.toCharArray();
	}

	/**
	  * Construct a stream for the specified input stream and
	  * with the specified encoding.
	  * <p>
	  * A character encoding maps Java chars to/from given
	  * platform file chars.  It can be either the default
	  * encoding (based on the local file system), or specifically
	  * set.  In addition to the standard encodings (such as "UTF8"),
	  * platform encodings with the prefix <i>Cp</i> (such as "CpJIS")
	  * can be set, too.
	  * <p>
	  * @param stream input stream of default char sequence
	  * @param charSet an installed encoding or
	  *        a platform encoding with the prefix <i>Cp</i>
 	  * @exception IOException if an I/O error occurs
	  * @exception UnsupportedEncodingException if the specified
	  *      encoding is not installed or the
	  *      platform encoding char sequence is not available
      * @see java.nio.charset.Charset for lists of Character Sets
	  */
	public WrappedInputStream( final InputStream stream, final String charSet )
	   throws IOException
	{
		reader = new InputStreamReader( stream, charSet );
		header = HL7_LLP_HEADER.toCharArray();
		trailer = HL7_LLP_TRAILER.toCharArray();
	}

	/**
	  * Construct a message stream for the specified socket
	  * with the default character set.
	  * @param socket input socket of default char sequence
	  * @exception IOException if an I/O error occurs
      * @see java.nio.charset.Charset for lists of Character Sets
	  */
	public WrappedInputStream( final Socket socket ) throws IOException
	{
		this( socket.getInputStream() );
	}

	/**
	  * Construct a stream for the specified socket/input stream and
	  * with the specified encoding.
	  * <p>
	  * @param socket input socket
	  * @param charSet an installed character sequence or
	  *        a platform-specific Cp char sequence
 	  * @exception IOException if an I/O error occurs
	  * @exception UnsupportedEncodingException if the specified
	  *      character sequence is not installed or the
	  *      platform encoding character sequence is not available
      * @see java.nio.charset.Charset for lists of Character Sets
	  */
	public WrappedInputStream( final Socket socket, final String charSet )
	   throws IOException
	{
		this( socket.getInputStream(), charSet );
	}

	/**
	  * Construct a stream for the specified file
	  * with the default character set.
  	  * <p>
	  * @param file input file of file system char sequence
      * @exception FileNotFoundException if the file does not exist,
      *   is a directory rather than a regular file, or for some other
      *   reason cannot be opened for reading.
      * @see java.nio.charset.Charset for lists of Character Sets
      */
	public WrappedInputStream( final File file ) throws IOException
	{
		this( new FileInputStream( file ) );
	}

	/**
	  * Construct a input stream for the specified file and
	  * with the specified encoding.
	  * <p>
  	  * @param file the file
	  * @param charSet an installed character sequence or
	  *        a platform-specific Cp char sequence
 	  * @exception FileNotFoundException if the file does not exist,
      *   is a directory rather than a regular file, or for some other
      *   reason cannot be opened for reading.
	  * @exception UnsupportedEncodingException if the specified
	  *      character sequence is not installed or the
	  *      platform encoding character sequence is not available
      * @see java.nio.charset.Charset for lists of Character Sets
	  */
	public WrappedInputStream( final File file, final String charSet )
	   throws IOException
	{
		this( new FileInputStream( file ), charSet );
	}

	/**
	  * Close the stream.
	  * <p>
	  * @exception IOException if an I/O error occurs
	  */
	public void close() throws IOException
	{
		reader.close();
	}

	/**
	  * Set  a custom message header string to override the default
	  * LLP start block character.
      * @param header string of one or more characters
	  */
	public void setHeader( final String header )
	{
		this.header = header.toCharArray();
	}

	/**
	  * Get the current message header.
	  * <p>
      * @return message header
	  */
	public String getHeader()
	{
		return new String( header );
	}

	/**
	  * Set  a custom message trailer string to override the default
	  * LLP file separator and carriage return.
      * @param trailer string of one or more characters
	  */
	public void setTrailer( final String trailer )
	{
		this.trailer = trailer.toCharArray();
	}

	/**
	  * Get the current message trailer.
      * @return message trailer
	  */
	public String getTrailer()
	{
		return new String( trailer );
	}

	/**
	  * Read a message, blocking until
	  * input is available or the end of the stream is detected.
	  * A message, in this class, is data that is optionally
	  * prepended with a header sequence, and optionally appended
	  * with a trailer sequence.
      * <p>
	  * @exception IOException if an I/O error occurs
	  * @return  A message, or
	  *          <code>null</code> if the end of the stream has been
	  *          reached
	  * @see java.io.BufferedReader
	  */
	public String readMessage() throws IOException
	{
		//
		//  if a header is expected, discard characters until
		//  its arrival
		//
		int ordinal=0, pos = 0;
		while( pos < header.length && (ordinal = reader.read() ) != -1 )
		{
			if( ordinal == header[pos] )
			{
				++pos;
			}
			else
			{
				pos = 0; // partial match broken, start over
			}
		}

		if( ordinal == -1 )  // stream ended without header!
		  return null;
      int length = 0;
		StringBuffer buffer = new StringBuffer();
		pos = 0;
		while( pos < trailer.length && (ordinal = reader.read() ) != -1 )
		{
			// partial match broken, start over
			if( ordinal == trailer[pos] )
			{
				++pos;
			}
			else
			{
				pos = 0;
			}
			buffer.append( (char)ordinal );
		}
		if( ordinal == -1 )  // stream ended without trailer!
		  return null;
		length = buffer.length() - trailer.length;
		buffer.setLength( length );
		return buffer.toString();
	}

	private Reader reader;
	private char [] header;
	private char [] trailer;
    

    /**
      * default HL7 LLP message header (start block character)
      */
    public static final String HL7_LLP_HEADER = "\u000b";

    /**
      * default HL7 LLP message trailer (file separator and carriage return)
      */
    public static final String HL7_LLP_TRAILER = "\u001c\r";

}
