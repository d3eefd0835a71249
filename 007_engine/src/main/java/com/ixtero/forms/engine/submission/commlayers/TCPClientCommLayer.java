/*
 * Reads a host name and port from a ParameterSet once, at construction, then opens a new
 * TCPClientConnection to that address on each getConnection call. Each connection gets the read
 * timeout last set through setCommunicationTimeout.
 */
package com.ixtero.forms.engine.submission.commlayers;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.submission.transport.CommLayer;
import com.ixtero.forms.api.submission.transport.CommLayerConnection;
import com.ixtero.forms.api.submission.transport.TransportException;

public class TCPClientCommLayer implements CommLayer {
    private static final RequiredParameter hostParameter = new RequiredParameter("host");

    private static final RequiredParameter portParameter = new RequiredParameter("port");

    private final String host;

    private final int port;

    /**
     * Zero by default, which Socket.setSoTimeout treats as no limit, so reads block until data
     * arrives unless setCommunicationTimeout is called before getConnection.
     */
    private int communicationTimeout = 0;

    /**
     * A port value that Integer.parseInt rejects, such as "80a", is rethrown as a
     * ConfigurationException that carries the parse error; the host is stored as returned, with no
     * check.
     */
    public TCPClientCommLayer(ParameterSet parameterSet) throws ConfigurationException {
        host = parameterSet.getProperty(hostParameter);

        try {
            port = Integer.parseInt(parameterSet.getProperty(portParameter));
        } catch (NumberFormatException nfe) {
            throw new ConfigurationException("Configuration parameter 'port' must be a positive integer.",
                nfe);
        }
    }

    public void setCommunicationTimeout(int millis) {
        communicationTimeout = millis;
    }

    /**
     * The timeout is read at call time, so a later change affects only connections opened
     * afterwards.
     */
    public CommLayerConnection getConnection() throws TransportException {
        return new TCPClientConnection(host, port, communicationTimeout);
    }
}
