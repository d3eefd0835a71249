package com.ixtero.forms.engine.content;

import com.ixtero.forms.api.Content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/** Is the default implementation of content. It stores the bytes in memory. */
public class DefaultContent implements Content {
 
	/** The bytes that represent this content. */
	private final byte[] bytes;

	public DefaultContent(byte[] bytesList) {
		this.bytes = (byte[]) bytesList.clone();
	}

	public DefaultContent(InputStream istream) throws IOException {
		boolean firstOnly = DefaultXMLContentFactory.firstOnly;
        /** Create an output stream so we can collect all the bytes read. */
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        try {
			/** Create a buffer to use for reading the bytes. */
	        byte buffer[] = new byte[1024];	  
                
	        /** Write the bytes. */
	        do {
                int i = istream.read(buffer);
                if (i < 0) break;
                ostream.write(buffer, 0, i);
	       } while (!firstOnly);
	
	        /** Store the output byte array. */
	        this.bytes = ostream.toByteArray();
        } finally {
        	ostream.close();
        }
	}

	/** Inherits javadoc. */
	public int getSize() {
		if (bytes != null) {
			return bytes.length;
		}
		return -1;
	}

	/** Inherits javadoc. */
	@Override
	public InputStream getStream() throws IOException {
		return new ByteArrayInputStream(bytes);
	}

	/** Inherits javadoc. */
	@Override
	public void writeToStream(OutputStream ostream) throws IOException {
		ostream.write(bytes);
	}

	/** Inherits javadoc. */
	public String toString(String encoding) throws UnsupportedEncodingException {
		return new String(bytes, encoding);
	}

	/** @see Object#toString() */
	@Override
	public String toString() {	
		return new String(bytes);
	}

}
