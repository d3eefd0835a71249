/*
 * Client-side JAX-WS service used to obtain MessageExchangeWS proxies. A static block resolves a
 * default WSDL URL once, when the class loads. The no-argument constructor uses that URL, and the
 * other constructors take a WSDL location from the caller and, optionally, a service name. Both
 * port getters ask the base Service for a proxy bound to the MessageExchangeWSPort port name.
 */
package net.zalnoren.hms.endpoint.ws.v1_2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "MessageExchangeWSService", targetNamespace = "http://www.zalnoren.net/wsdl/2009/hms/messageExchange/1.2", wsdlLocation = "http://localhost:5099/wsdl/MessageExchange?wsdl")
public class MessageExchangeWSService
        extends Service {

    /**
     * This stays null if building the URL failed, and the no-argument constructor then passes null
     * to the base Service.
     */
    private static final URL MESSAGEEXCHANGEWSSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(MessageExchangeWSService.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = MessageExchangeWSService.class.getResource(".");
            // The spec is an absolute http URL, so baseUrl plays no part in resolving it and may
            // itself be null, which getResource returns when no such resource exists.
            url = new URL(baseUrl, "http://localhost:5099/wsdl/MessageExchange?wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'http://localhost:5099/wsdl/MessageExchange?wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        MESSAGEEXCHANGEWSSERVICE_WSDL_LOCATION = url;
    }

    public MessageExchangeWSService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public MessageExchangeWSService(URL wsdlLocation) {
        super(wsdlLocation, new QName("http://www.zalnoren.net/wsdl/2009/hms/messageExchange/1.2", "MessageExchangeWSService"));
    }

    public MessageExchangeWSService() {
        // The base Service constructor reads the WSDL from this location, so the address must be
        // reachable when the client is built.
        super(MESSAGEEXCHANGEWSSERVICE_WSDL_LOCATION, new QName("http://www.zalnoren.net/wsdl/2009/hms/messageExchange/1.2", "MessageExchangeWSService"));
    }

    /**
     *
     * @return returns MessageExchangeWS
     */
    @WebEndpoint(name = "MessageExchangeWSPort")
    public MessageExchangeWS getMessageExchangeWSPort() {
        return super.getPort(new QName("http://www.zalnoren.net/wsdl/2009/hms/messageExchange/1.2", "MessageExchangeWSPort"), MessageExchangeWS.class);
    }

    /**
     *
     * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return returns MessageExchangeWS
     */
    @WebEndpoint(name = "MessageExchangeWSPort")
    public MessageExchangeWS getMessageExchangeWSPort(WebServiceFeature... features) {
        // The given features are applied to the returned proxy, and any feature not passed keeps
        // its default.
        return super.getPort(new QName("http://www.zalnoren.net/wsdl/2009/hms/messageExchange/1.2", "MessageExchangeWSPort"), MessageExchangeWS.class, features);
    }

}
