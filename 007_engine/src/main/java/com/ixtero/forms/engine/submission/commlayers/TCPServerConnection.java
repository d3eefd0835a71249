/*
 * Accepts a single client on the given listening socket and serves that client's streams as a
 * CommLayerConnection, turning IO failures into TransportException and timeouts into
 * TransportTimeoutException. The constructor does the blocking accept and sets the read timeout;
 * after that, read, write and flush go straight to the socket streams. close releases the streams,
 * the client socket and then the listening socket. Construction also increments the shared
 * PipeConfiguration.pipeFlag when TCPServerCommLayer.connectionCount is nonzero.
 */
package com.ixtero.forms.engine.submission.commlayers;

import com.ixtero.forms.api.submission.transport.CommLayerConnection;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.api.submission.transport.TransportTimeoutException;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

class TCPServerConnection implements CommLayerConnection {
    private final ServerSocket serverSocket;

    private final Socket socket;

    private final InputStream inputStream;

    private final OutputStream outputStream;

    public TCPServerConnection(ServerSocket serverSocket, int timeout) throws TransportException {
    	
    	// The counter is read before accept, so the check below uses its value from when the wait
    	// began, not from when the client arrived.
    	int count = TCPServerCommLayer.connectionCount;
    	
        try {
            this.serverSocket = serverSocket;

            socket = serverSocket.accept();
            // This is the same timeout used for the accept wait; a SocketTimeoutException from a
            // later read is an InterruptedIOException, so it maps to TransportTimeoutException.
            socket.setSoTimeout(timeout);

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }

        catch (InterruptedIOException iioe) {
            throw new TransportTimeoutException("Timeout occurred", iioe);
        } catch (IOException ioe) {
            throw new TransportException("IO error accepting connection.", ioe);
        }
        
        // Reached only after a successful accept; a timeout or IO error throws above and leaves
        // the flag unchanged. Example: with connectionCount 2 and pipeFlag 5, pipeFlag becomes 6.
        if(count != 0){
        	
        	int flag = PipeConfiguration.pipeFlag;
        	
        	flag++;
        	
        	PipeConfiguration.pipeFlag = flag;
        
        }
    }

    /**
     * The steps run in order and each failure is thrown at once, so anything after a failed step
     * is not closed.
     */
    public void close() throws TransportException {
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException ioe) {
            throw new TransportException("IO error closing socket streams.", ioe);
        }

        try {
            socket.close();
        }

        catch (IOException ioe) {
            throw new TransportException("IO error closing socket.", ioe);
        }

        try {
            serverSocket.close();
        }

        catch (IOException ioe) {
            throw new TransportException("IO error closing server socket.", ioe);
        }
    }

    public void flush() throws TransportException {
        try {
            outputStream.flush();
        } catch (IOException ioe) {
            throw new TransportException("IO error flushing output", ioe);
        }
    }

    public int read() throws TransportException {
        try {
            // Returns -1 at end of stream, once the client has closed its side; a timeout throws
            // instead.
            return inputStream.read();
        }

        catch (InterruptedIOException iioe) {
            throw new TransportTimeoutException("Timeout occurred", iioe);
        } catch (IOException ioe) {
            throw new TransportException("IO error reading input", ioe);
        }
    }

    /**
     * Returns the number of bytes actually read, which may be less than len, or -1 at end of
     * stream.
     */
    public int read(byte[] b, int off, int len) throws TransportException {
        try {
            return inputStream.read(b, off, len);
        }

        catch (InterruptedIOException iioe) {
            throw new TransportTimeoutException("Timeout occurred", iioe);
        } catch (IOException ioe) {
            throw new TransportException("IO error reading input", ioe);
        }
    }

    public int read(byte[] b) throws TransportException {
        try {
            return inputStream.read(b);
        }

        catch (InterruptedIOException iioe) {
            throw new TransportTimeoutException("Timeout occurred", iioe);
        } catch (IOException ioe) {
            throw new TransportException("IO error reading input", ioe);
        }
    }

    public void write(byte[] b, int off, int len) throws TransportException {
        try {
            outputStream.write(b, off, len);
        } catch (IOException ioe) {
            throw new TransportException("IO error writing to output", ioe);
        }
    }

    public void write(byte[] b) throws TransportException {
        try {
            outputStream.write(b);
        } catch (IOException ioe) {
            throw new TransportException("IO error writing to output", ioe);
        }
    }

    public void write(int b) throws TransportException {
        try {
            outputStream.write(b);
        } catch (IOException ioe) {
            throw new TransportException("IO error writing to output", ioe);
        }
    }
}
