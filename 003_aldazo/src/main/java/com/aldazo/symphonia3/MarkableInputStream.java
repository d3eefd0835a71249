package com.aldazo.symphonia3;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**Stream over a reader that tracks the read position and can return to
* positions that were marked
*/
class MarkableInputStream extends InputStream
{
	private GrowableBufferReader reader;
	private Hashtable  marks                         =new Hashtable();
	private long               markPosition;       // position of mark in buffer

	private long  position;         // position in buffer through reading

	public MarkableInputStream(InputStreamReader r, StringBuffer buf)
	{
		this.markPosition=Long.MAX_VALUE; 
		this.position=0;

		this.reader=new GrowableBufferReader(r, buf);
	}

	public int available() throws IOException
	{
		return 0;
	}

	public void close() throws IOException
	{
		reader.close();
		position=0;
		markPosition=Long.MAX_VALUE;
		marks=new Hashtable();
	}

	public boolean markSupported()
	{
		return false;
	}

	public synchronized void mark( int readLimit )
	{
		// do nothing
	}

	public synchronized void reset( ) throws IOException
	{
		// do nothing
	}

	public int read() throws IOException
	{
		position++;
		return reader.read();
	}

	public int readChars(char b[]) throws IOException
	{
		int count=reader.read(b);
		position+=count;
		return count;
	}

	public int readChars(char [] b, int off, int len) throws IOException
	{
		int count=reader.read(b, off, len);
		position+=count;
		return count;
	}

	public long skip(long n) throws IOException
	{
		return reader.skip(n);
	}

	public long placeMark()
	{
		// mark the reader at the earliest position so it can be reset back to it
		if(this.position < this.markPosition)
		{
			this.reader.mark(Integer.MAX_VALUE);
			this.markPosition = this.position;
		}

		Long objPos=new Long(this.position);
		marks.put(objPos, objPos);
		return this.position;
	}

	public void resetToPosition(long pos)
	{
		try
		{
			reader.reset();
			reader.mark(Integer.MAX_VALUE);
		}
		catch(IOException e)
		{
		}

		if(this.markPosition<pos)
		{
			try { skip(pos-this.markPosition); }
			catch(IOException e)
			{
			}
		}

		this.position=pos;

		marks.remove(new Long(pos));
	}
}
