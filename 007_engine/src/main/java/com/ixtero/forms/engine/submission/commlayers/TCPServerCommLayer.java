/*
 * Opens a TCP listening socket on the configured port on each getConnection call and passes it to
 * TCPServerConnection, which waits for one client. The timeout from setCommunicationTimeout covers
 * both that wait and later socket reads, so set it before getConnection. The returned connection
 * takes over the listening socket and its close releases it; if building the connection fails,
 * getConnection closes the socket itself.
 */
package com.ixtero.forms.engine.submission.commlayers;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.submission.transport.CommLayer;
import com.ixtero.forms.api.submission.transport.CommLayerConnection;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.api.submission.transport.TransportTimeoutException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.SocketException;

public class TCPServerCommLayer implements CommLayer {
    private static final RequiredParameter portParameter = new RequiredParameter("port");

    /**
     * Zero means no timeout, so accept and reads block until something arrives.
     */
    private int communicationTimeout = 0;

    public static int connectionCount;

    private final int port;

    public TCPServerCommLayer(ParameterSet parameterSet) throws ConfigurationException {
        try {
            // A missing or non-numeric value raises NumberFormatException, which is reported as a
            // configuration error.
            port = Integer.parseInt(parameterSet.getProperty(portParameter));
        } catch (NumberFormatException nfe) {
            throw new ConfigurationException("Configuration parameter 'port' must be a positive integer.",
                nfe);
        }
    }

    public void setCommunicationTimeout(int millis) {
        communicationTimeout = millis;
    }

    public CommLayerConnection getConnection() throws TransportException {
        try {
            // The port is bound again on each call, so it must be free; a bind failure is an
            // IOException and becomes a TransportException below.
            ServerSocket serverSocket = new ServerSocket(port);
            boolean connected = false;

            try {
                try {
                    serverSocket.setSoTimeout(communicationTimeout);
                } catch (SocketException se) {
                    throw new TransportException("Error setting server socket accept timeout.", se);
                }

                // Blocks in accept until a client connects or the timeout expires; a
                // TransportException from here is not an IOException, so it leaves this method
                // after the finally block runs.
                CommLayerConnection connection = new TCPServerConnection(serverSocket, communicationTimeout);
                connected = true;
                return connection;
            } finally {
                // The socket stays open only when the connection was built; otherwise it is closed
                // here so the port is freed.
                if (!connected) {
                    try {
                        serverSocket.close();
                    } catch (IOException closeException) {
                        // ignore, the original failure is reported
                    }
                }
            }
        }

        catch (InterruptedIOException ioe) {
            throw new TransportTimeoutException(
                "Timeout occurred waiting for new connection on socket.", ioe);
        } catch (IOException ioe) {
            throw new TransportException("IO error occurred getting new connection on socket.", ioe);
        }
    }

}
