/*
 * Adapts an HttpClientTransport to the forms Transport and TransportConnection interfaces, with
 * its settings built from the global Quantum configuration instead of the transport element. The
 * constructor merges the shared HTTP and proxy parameters with the element's request path and
 * builds the inner transport. The connection is this object itself, and send, close and
 * closeSilently pass straight through to the inner transport.
 */
package nz.co.zalnoren.hlinkForms.transports;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.submission.transport.Transport;
import com.ixtero.forms.api.submission.transport.TransportConnection;
import com.ixtero.forms.api.submission.transport.TransportException;

import java.util.Map;

public class SubmissionGatewayTransport implements Transport, TransportConnection {

    private HttpClientTransport transport;

    public SubmissionGatewayTransport(ParameterSet ps) throws ConfigurationException  {
        // build the configuration based on the global Quantum configuration.
        Map params = new SubmissionGatewayTransportConfig().getTransportParameters();

        // update the requestPath parameter with the request path specified in the transport element.
        params.put(HttpClientTransportBase.REQUEST_PATH.getName(),
                ps.getProperty(HttpClientTransportBase.REQUEST_PATH));

        // The incoming ps is replaced here, so only requestPath comes from the transport element
        // and every other property it carries is dropped.
        ps = new ParameterSet(params);
        transport = new HttpClientTransport(ps);
    }

    public TransportConnection getConnection() throws TransportException {
        return this;
    }

    public Content send(Content content) throws TransportException {
        return transport.send(content);
    }

    public void close() throws TransportException {
        transport.close();
    }

    public void closeSilently() {
        transport.closeSilently();
    }


}
