package com.aldazo.mapper.expression;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A simple XML parser (only parses elements, attributes and character content)
 * that is designed to parse the incremental data scripts, which look like this
 * <?xml version="1.0" ?>
 * <elementName attr1="value1" attr2="value2"></elementName> 
 * ...
 * <elementName2>content</elementName2> 
 */
final class XmlParser
{
	protected String errorMessage = ""; // The last error message or empty string if no error

	protected XmlHandler handler;
	protected InputStream input;
	protected String pending = new String();
	protected byte readBuffer[] = new byte[256];
	private Reader reader;
	private char charBuffer[] = new char[256];
	protected static final String XML_HEADER = "<?xml version=\"1.0\"?>";
	protected static final String WHITESPACE = " \t\r\n";
	protected static final String DELIMITERS = "=<>/\"'?";
	protected static final String DELIMITERS_WITH_SPACE = " \t\r\n=<>/\"'?";

	/**
	 * Create an incremental xml parser. 
	 */
	XmlParser(XmlHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Parse the document given.
	 * @param input The stream to parse
	 * @return true if parse was successful, false otherwise  
	 */
	final boolean parse(InputStream input)
	{
		boolean byteRead = true;

		this.input = input;
		this.reader = new InputStreamReader(input);
		// Read in the first chunk, and check it's a valid xml header, and nothing much
		// before the start of the header.
		while (this.pending.length() == 0 &&
			   byteRead == true)
		{
			byteRead = this.fillBuffer();
			this.skipWhitespace();
		}
		if (this.pending.length() == 0)
		{
			this.errorMessage = "No input to read";
			return false;
		}
		if (!this.parseHeader())
		{
			this.errorMessage = "Could not locate valid XML header";
			return false;
		}
		this.skipWhitespace();

		// Parse the rest of the input
		this.handler.startDocument();
		boolean result = this.parseElements();
		this.handler.endDocument();
		// return result
		return result;
	}
	
	/**
	 * Get the last error text.
	 */
	final String getErrorMessage()
	{
		return this.errorMessage;
	}

	/**
	 * Parse elements from rest of document
	 */
	protected final boolean parseElements()
	{
		boolean byteRead;

		if (this.pending.length() == 0 &&
			!this.fillBuffer())
		{
			this.errorMessage = "No root element";
			return false;
		}
		while (this.pending.length() != 0)
		{
			if (!this.parseElement())
			{
				return false;
			}

			// parse input until we find the start of the next element
			int tagStart = this.pending.indexOf('<');
			while (tagStart == -1)
			{
				byteRead = this.fillBuffer();
				// end of input?
				if (byteRead != true)
				{
					return true;
				}
				tagStart = this.pending.indexOf('<');
			}
			// output any character data
			if (tagStart > 0)
			{
				this.handler.characters(this.pending.substring(0,tagStart));
				this.pending = this.pending.substring(tagStart);
			}
		}
		return true;
	}

	/**
	 * Parse an element from rest of document, triggering start/end events.
	 */
	protected final boolean parseElement()
	{
		// Parse element start tag
		if (this.pending.length() < 2 &&
			!this.fillBuffer())
		{
			this.errorMessage = "Unexpected end of input";
			return false;
		}
		if (this.pending.charAt(0) != '<')
		{
			this.errorMessage = "Start of XML tag not found";
			return false;
		}
		boolean isClose = (this.pending.charAt(1) == '/');
		boolean isEmpty = false;
		if (isClose)
		{
			this.pending = this.pending.substring(2);
		}
		else
		{ 
			this.pending = this.pending.substring(1);
		}
		// parse the element name
		String elementName = this.readName();
		if (elementName.length() == 0)
		{
			this.errorMessage = "Could not get element name";
			return false;
		}
		// parse attributes
		this.skipWhitespace();
		AttributeMap attributes = new AttributeMap();
		if (!isClose)
		{
			while (this.parseAttribute(attributes))
			{
				this.skipWhitespace();
			}
			if (this.errorMessage.length() != 0)
			{
				this.errorMessage = "Element " + elementName + ": " + this.errorMessage;
				return false;
			}
			this.skipWhitespace();
			if (this.pending.charAt(0) == '/')
			{
				isEmpty = true;
				this.pending = this.pending.substring(1);
			}
		}
		// expect element to close
		if (this.pending.length() == 0 &&
			!this.fillBuffer())
		{
			this.errorMessage = "Element tag was not terminated correctly " + elementName;
			return false;
		}
		if (this.pending.charAt(0) != '>')
		{
			this.errorMessage = "Element tag was not terminated correctly " + elementName;
			return false;
		}
		this.pending = this.pending.substring(1);
		// trigger events
		if (!isClose)
		{
			this.handler.startElement(elementName,attributes);
		}
		if (isEmpty || isClose)
		{
			this.handler.endElement(elementName);
		}

		return true;
	}

	/**
	 * Parse an attribute from rest of document, adding it to the given attributes 
	 * object.
	 */
	protected final boolean parseAttribute(AttributeMap attributes)
	{
		boolean byteRead;

		String name = this.readName();
		if (name.length() == 0)
		{
			return false;
		}
		this.skipWhitespace();
		if (this.pending.charAt(0) != '=')
		{ 
			this.errorMessage = "Badly formed attribute " + name;
			return false;
		}
		this.pending = this.pending.substring(1);
		this.skipWhitespace();
		char quote = this.pending.charAt(0);
		if (quote != '\'' &&
			quote != '"')
		{
			this.errorMessage = "Invalid quote character for attribute " + name;
			return false;
		}
		int endQuote = this.pending.indexOf(quote,1);
		// only one further read is attempted to find the closing quote
		if (endQuote == -1)
		{
			byteRead = this.fillBuffer();
			if (byteRead)
			{
				endQuote = this.pending.indexOf(quote,1);
			}
			if (endQuote == -1)
			{
				this.errorMessage = "No close quote found for attribute " + name;
				return false;
			}
		}
		attributes.putAttribute(name,this.pending.substring(1,endQuote));
		this.pending = this.pending.substring(endQuote + 1);

		return true;
	}

	/**
	 * Read the next name from the pending buffer
	 */
	protected final String readName()
	{
		boolean byteRead;
		int endName = StringUtil.indexOfAny(this.pending,DELIMITERS_WITH_SPACE);
		while (endName == -1)
		{
			byteRead = this.fillBuffer();
			if (byteRead != true)
			{
				return "";
			}
			endName = StringUtil.indexOfAny(this.pending,DELIMITERS_WITH_SPACE);
		}
		String name = this.pending.substring(0,endName);
		this.pending = this.pending.substring(endName);

		return name;
	}

	/**
	 * Read some more bytes into the pending buffer 
	 */
	protected final boolean fillBuffer()
	{
		try{
			int byteCount = this.reader.read(this.charBuffer);
			if (byteCount <= 0)
			{
				return false;
			}
			this.pending = this.pending + new String(this.charBuffer,0,byteCount);

			return true;
		}
		catch(IOException ioe)
		{
			return false;
		}
	}

	/**
	 * Skip whitespace in the pending buffer
	 */
	protected final void skipWhitespace()
	{
		int nonWhite = StringUtil.indexOfNot(this.pending,WHITESPACE,0);
		if (nonWhite == -1) // end of pending buffer
		{
			if (this.fillBuffer())
			{
				this.skipWhitespace();
			}
		}
		else
		{
			this.pending = this.pending.substring(nonWhite);
		}
	}

	/**
	 * Move the start of the pending buffer past the current xml header, and
	 * parse its attributes.
	 */
	protected final boolean parseHeader()
	{
		// read at least enough bytes to contain the header
		if (this.pending.length() <= XML_HEADER.length())
		{
			this.fillBuffer();
		}
		if (!this.pending.substring(0,5).equals("<?xml"))
		{
			this.errorMessage = "XML processing instruction was invalid, expecting \"<?xml\" at start";
			return false;
		}
		this.pending = this.pending.substring(5);
		this.skipWhitespace();
		AttributeMap attributes = new AttributeMap();
		while (this.parseAttribute(attributes))
		{
			this.skipWhitespace();
		}
		this.skipWhitespace();
		if (!this.pending.substring(0,2).equals("?>"))
		{
			this.errorMessage = "XML processing instruction was invalid, it didn't end with \"?>\"";
			return false;
		}
		this.pending = this.pending.substring(2);

		return true;
	}
}
