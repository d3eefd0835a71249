package com.aldazo.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
  * Writes message-oriented text data to a stream.
  * <p>
  * The <code>WrappedOutputStream</code> class outputs stream in message data
  * as messages.  For example, it allows the user to write only the message
  * to an HL7 LLP stream, because it can append typical LLP message headers
  * and trailers.
  * <p>
  * This class is used as follows:
  * <pre>
  *    import java.io.*;
  *    import java.net.*;
  *
  *    String aMessageToStream = "message";
  *    ...
  *    // message is sent with prepended and appended LLP characters
  *    new WrappedOutputStream( socket.getOutputStream() ).writeMessage(
  *           aMessageToStream );
  *
  * </pre>
  * <p>
  * Any valid platform-specific encoding to/from Java characters is supported -
  * usually the local file system encoding.  It can be specified in a constructor
  * like this:
  * <pre>
  *    import java.io.*;
  *
  *    WrappedOutputStream wos = new WrappedOutputStream(
  *          new FileOutputStream( filename ), "utf-8" );
  * </pre>
  *
  * @see WrappedInputStream
  * @see java.io.FileWriter
  */
public final class WrappedOutputStream
{
	/**
	  * Construct a default char sequence stream to write data
	  * with the specified output stream.
	  * <p>
	  * @param stream output stream of default char sequence
	  */
	public WrappedOutputStream( final OutputStream stream )
	throws IOException
	{
		writer = new OutputStreamWriter( stream );
		header = HL7_LLP_HEADER;
		trailer = HL7_LLP_TRAILER;
	}

	/**
	  * Construct a character sequence stream for the specified output stream and
	  * with the specified encoding.
	  * <p>
	  * A character encoding maps Java chars to/from given
	  * platform file chars.  It can be either the default
	  * encoding (based on the local file system), or specifically
	  * set.  In addition to the standard encodings (such as "UTF8"),
	  * platform encodings with the prefix <i>Cp</i> (such as "CpJIS")
	  * can be set, too.
	  * @param stream output stream of default char sequence
      * @param charSet an installed encoding or
      *        a platform encoding with the prefix <i>Cp</i>
	  *
 	  * @exception IOException if an I/O error occurs
	  * @exception UnsupportedEncodingException if the specified
	  *      encoding is not installed or
	  *      the platform encoding char sequence is not available
	  */
	public WrappedOutputStream(
	   final OutputStream stream,
	   final String charSet ) throws IOException
	{
		writer = new OutputStreamWriter( stream, charSet );
		header = HL7_LLP_HEADER;
		trailer = HL7_LLP_TRAILER;
	}

	/**
	  * Construct a default char sequence stream to write data
	  * with the specified output socket.
	  * <p>
	  * @param socket output socket of default char sequence
	  */
	public WrappedOutputStream( final Socket socket )
	throws IOException
	{
		this( socket.getOutputStream() );
	}

	/**
	  * Construct a character sequence stream for the specified output stream and
	  * with the specified encoding.
	  * <p>
  	  * @param socket socket of default char sequence
      * @param charSet an installed encoding or
      *        a platform encoding with the prefix <i>Cp</i>
	  *
 	  * @exception IOException if an I/O error occurs
	  * @exception UnsupportedEncodingException if the specified
	  *      encoding is not installed or
	  *      the platform encoding char sequence is not available
	  */
	public WrappedOutputStream(
	   final Socket socket,
	   final String charSet ) throws IOException
	{
		this( socket.getOutputStream(), charSet );
	}

	/**
	  * Construct a default char sequence stream to write data
	  * with the specified output file.
	  * <p>
      * @param file output file of default char sequence
	  */
	public WrappedOutputStream( final File file ) throws IOException
	{
		this( new FileOutputStream( file ) );
	}

	/**
	  * Construct a character sequence stream for the specified file/output stream and
	  * with the specified encoding.
	  * <p>
  	  * @param file output file
      * @param charSet an installed encoding or
      *        a platform encoding with the prefix <i>Cp</i>
      *
 	  * @exception IOException if an I/O error occurs
	  * @exception UnsupportedEncodingException if the specified
	  *      encoding is not installed or the
	  *      platform encoding char sequence is not available
	  */
	public WrappedOutputStream(
	   final File file,
	   final String charSet ) throws IOException
	{
		this( new FileOutputStream( file ), charSet );
	}


	/**
	  * Close the stream.
	  * <p>
	  * @exception IOException if an I/O error occurs
	  */
	public void close() throws IOException
	{
		writer.close();
	}

	/**
	  * Set  a custom message header string to override the default
	  * LLP start block character.
      * <p>
      * @param header string of one or more characters
	  */
	public void setHeader( final String header )
	{
		this.header = header;
	}

	/**
	  * Get the current message header.
	  * <p>
      * @return message header
	  */
	public String getHeader()
	{
		return header;
	}

	/**
	  * Set  a custom message trailer string to override the default
	  * LLP file separator and carriage return.
      * <p>
      * @param trailer string of one or more characters
	  */
	public void setTrailer( final String trailer )
	{
		this.trailer = trailer;
	}

	/**
	  * Get the current message trailer.
      * <p>
      * @return message trailer
	  */
	public String getTrailer()
	{
		return trailer;
	}

	/**
	  * Write the message to the buffer, prepending and postpending
	  * the message header and trailer.
	  * <p>
	  * @param message message
	  * @exception IOException if an I/O error occurs
	  * @see java.io.OutputStreamWriter
	  */
	public void writeMessage( final String message ) throws IOException
	{
		writer.write( header );
		writer.write( message );
		writer.write( trailer );

		//
		// push the whole message out immediately
		//
		writer.flush();
	}

    /**
      * Flush the data stream
	  * <p>
	  * @exception IOException if an I/O error occurs
      */
	public void flush() throws IOException
	{
		writer.flush();
	}

	private Writer writer;
	private String header;
	private String trailer;
    
    /**
      * default HL7 LLP message header (start block character)
      */
    public static final String HL7_LLP_HEADER = "\u000b";

    /**
      * default HL7 LLP message trailer (file separator and carriage return)
      */
    public static final String HL7_LLP_TRAILER = "\u001c\r";
}
