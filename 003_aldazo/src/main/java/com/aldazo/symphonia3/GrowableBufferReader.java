package com.aldazo.symphonia3;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Internal use.  An implementation of java.io.Reader that stores a separate private
 * buffer containing data read from an input stream and allows the buffer to
 * grow while a mark is set, so that data can be re-read after a reset.
 *
 */
final class GrowableBufferReader extends Reader 
{
    /**
     * The source Reader
     */
    private Reader source;
    
    /**
     * The default size of the internal buffer
     */
    private static int DEFAULT_BUFFER_SIZE = 60 * 1024;

    /**
     * The character buffer
     */
    protected char[] buffer;
    
    /**
     * The number of valid characters in the buffer.  If position is less than this,
     * unread data remains in the current buffer
     */
    protected int limit;

    /**
     * The current position in the buffer where reads and skips occur
     */
    protected int pos;

    /**
     * The position marked by reader or -1 if no mark is set
     */
    protected int markPos = -1;

    /**
     * The maximum read-ahead allowed before invalidating the current mark
     */
    protected int markLimit;

    /**
     * Checks that this reader object is open and throws IOException
     * if not.
     */
    private void ensureOpen() throws IOException {
        if (source == null) {
            throw new IOException("Stream closed");
        }            
    }

    /**
     * Creates a buffering character-input stream that intially holds the buffer
     * contents passed as the second parameter
     *
     * @param  in                 A Reader from which bytes will be read
     * @param  buffer             The initial buffer contents
     * @exception  IllegalArgumentException  If the buffer is empty
     */
    public GrowableBufferReader(InputStreamReader in, StringBuffer buffer)
	{
		super(in);
        this.source = in;
        if (buffer.length() == 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        this.buffer = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), this.buffer, 0);
        this.limit = this.buffer.length;
        this.pos = 0;
    }

    /**
     * Creates a buffering character-input stream that uses an input buffer
     * of the specified size.
     *
     * @param  in   A Reader from which bytes will be read
     * @param  size Input-buffer size
     *
     * @exception  IllegalArgumentException  If size is <= 0
     */
    public GrowableBufferReader(InputStreamReader in, int size)
	{
        super(in);
        this.source = in;
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        this.buffer = new char[size];
    }

    /**
     * Fills the input buffer, taking the mark into account if it is valid.
     */
    private void fill() throws IOException {
        if (markPos < 0) {
            pos = 0;            /* no mark: throw away the buffer */
        } else if (pos >= buffer.length) { /* no room left in buffer */
            if (markPos > 0) {        /* can throw away early part of the buffer */
                int sz = pos - markPos;
                System.arraycopy(buffer, markPos, buffer, 0, sz);
                pos = sz;
                markPos = 0;
            } else if (buffer.length >= markLimit) {    
                markPos = -1;    /* buffer got too big, invalidate mark */
                pos = 0;    /* drop buffer contents */
            } else {        /* grow buffer */
                int nsz = pos * 2;    
                if (nsz > markLimit) {
                    nsz = markLimit;
                }
                char nbuf[] = new char[nsz];
                System.arraycopy(buffer, 0, nbuf, 0, pos);
                buffer = nbuf;
            }
        }
        limit = pos;
        int n = source.read(buffer, pos, buffer.length - pos);
        if (n > 0) {
            limit = pos + n;
        }
    }

    /**
     * Reads a single character.
     *
     * @exception  IOException  If an I/O error occurs
     */
    public synchronized int read() throws IOException {
        ensureOpen();
        if (pos >= limit) {
            fill();
            if (pos >= limit) {
                return -1;
            }
        }
        return buffer[pos ++] & 0xffff;
    }

    private int readBuffered(char cbuf[], int off, int len)
        throws IOException
    {
        int avail = limit - pos;
        if (avail <= 0) {
            if (len >= buffer.length && markPos < 0) {
                return source.read(cbuf, off, len);
            }
            fill();
            avail = limit - pos;
            if (avail <= 0) {
                return -1;
            }
        }
        int size = (avail < len) ? avail : len;
        System.arraycopy(buffer, pos, cbuf, off, size);
        pos += size;
        return size;
    }

    /**
     * Reads characters into a portion of an array, reading from the underlying
     * stream if necessary.
     */
    public synchronized int read(char cbuf[], int off, int len)
        throws IOException
    {
        ensureOpen();
        if ((off | len | (off + len) | (cbuf.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int n = readBuffered(cbuf, off, len);
        if (n <= 0) {
            return n;
        }
        while ((n < len)) {
            int n1 = readBuffered(cbuf, off + n, len - n);
            if (n1 <= 0) {
                break;
            }
            n += n1;
        }
        return n;
    }

    /**
     * Skips characters.
     *
     * @exception  IOException  If an I/O error occurs
     */
    public synchronized long skip(long n) throws IOException {
        ensureOpen();
        if (n <= 0) {
            return 0;
        }
        long avail = limit - pos;
        if (avail <= 0) {
            if (markPos < 0)
                return source.skip(n);
            fill();
            avail = limit - pos;
            if (avail <= 0) {
                return 0;
            }
        }
        long size = (avail < n) ? avail : n;
        pos += size;
        return size;
    }

    /**
     * Marks the present position in the stream.  Subsequent calls to reset()
     * will attempt to reposition the stream to this point.
     *
     * @param   readAheadLimit   Limit on the number of characters that may be
     *                           read while still preserving the mark.  After
     *                           reading this many characters, attempting to
     *                           reset the stream may fail.
     *
     */
    public synchronized void mark(int readAheadLimit) {
        markLimit = readAheadLimit;
        markPos = pos;
    }

    /**
     * Resets the stream to the most recent mark.
     *
     * @exception  IOException  If the stream has never been marked,
     *                          or if the mark has been invalidated
     *
     */
    public synchronized void reset() throws IOException {
        ensureOpen();
        if (markPos < 0) {
            throw new IOException("Resetting to invalid mark");
        }
        pos = markPos;
    }

    /**
     * Tells whether this stream supports the mark() operation, which it does.
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Closes the stream and releases any system resources associated with
     * it.  Once the stream has been closed, further read(), reset() or
     * skip() invocations will throw an IOException.
     * Closing a previously-closed stream, however, has no effect.
     *
     * @exception  IOException  If an I/O error occurs
     */
    public void close() throws IOException {
        if (source == null) {
            return;    
        }
        source.close();
        source = null;
        buffer = null;
    }
}
