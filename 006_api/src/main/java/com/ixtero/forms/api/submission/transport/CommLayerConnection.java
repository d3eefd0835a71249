package com.ixtero.forms.api.submission.transport;

/**
 * A connection providing basic communication services. Protocols can use this
 * interface to implement the higher-level transport abstraction.
 * <p>
 * 
 *  
 */
public interface CommLayerConnection {
    
    /**
     * Writes the specified byte to the socket. Blocks until the write operation 
     * has succeeded. 
     * 
     * @param b the byte to send. The 8 low-order bits are transmitted
     * @throws TransportException iff some exceptional state occurs while 
     *          writing the byte (data not written)
     */
    public void write(int b) throws TransportException;
    
    /**
     * Writes the specified array of bytes to the socket. Blocks until the write 
     * operation has succeeded. The write takes O(buffer.length) time.
     * 
     * @param buffer the bytes to be sent
     * @throws TransportException iff some exceptional state occurs while writing
     *          the byte (data not written)
     */
    public void write(byte[] buffer) throws TransportException;
    
    /**
     * Writes the specified array of bytes to the socket. Blocks until the write 
     * operation has succeeded. The write takes O(buffer.length) time.
     * 
     * @param buffer the bytes to be sent
     * @param offset the offset in the buffer at which data should be written
     * @param length the number of bytes to be written
     * @throws TransportException iff some exceptional state occurs while writing
     *          the byte (data not written)
     */
    public void write(byte[] buffer, int offset, int length)
            throws TransportException;
    
    
    /**
     * Flushes this connection's stream and forces any buffered output bytes 
     * to be written out.
     * 
     * @throws TransportException iff some exceptional state occurs flushing the
     *          connection
     */
    public void flush() throws TransportException;
    
    /**
     * Reads a single byte from the socket. 
     * 
     * @return the next byte of data, or -1 if the end of the stream is reached
     * @throws TransportException iff some exceptional state occurs while 
     *          reading from the socket
     */
    public int read() throws TransportException;
    
    /**
     * Reads an array of bytes from the socket.
     * 
     * @return the number of bytes read, -1 if the end of the stream has been
     *          reached
     * @throws TransportException iff some exceptional state occurs while 
     *          reading from the socket
     */
    public int read(byte[] buffer) throws TransportException;
    
    /**
     * Reads an array of bytes from the socket.
     * 
     * @return the number of bytes read, -1 if the end of the stream has been
     *          reached
     * @throws TransportException iff some exceptional state occurs while 
     *          reading from the socket
     */
    public int read(byte[] buffer, int offset, int length) throws TransportException;

    /**
     * Close this underlying connection.
     * 
     * @throws TransportException iff some exceptional state occurs while 
     *          closing this connection
     */
    public void close() throws TransportException;
    
}
