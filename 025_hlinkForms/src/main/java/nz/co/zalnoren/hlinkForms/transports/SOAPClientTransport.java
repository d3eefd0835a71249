package nz.co.zalnoren.hlinkForms.transports;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.submission.transport.TransportConnection;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.engine.content.DefaultSOAPContent;
import com.ixtero.forms.engine.content.SOAPContent;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.aldazo.hms2.httpclient.SSLClientSocketFactory;

import org.apache.axis.AxisProperties;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the Transport interfaces and delivers SOAP messages using the java SOAP client APIs,
 * configured through the apache axis properties.
 *
 * @see com.ixtero.forms.api.submission.transport.Transport
 * @see com.ixtero.forms.api.submission.transport.TransportConnection
 */
public class SOAPClientTransport extends HttpClientTransportBase implements DynamicTransport {
    private static final Log log = LogFactory.getLog(SOAPClientTransport.class);

    private String baseUrl;
    private boolean httpsInitialized = false;
    private ParameterSet parameters;

    static {
        // set the axis client config file.
        System.setProperty("axis.ClientConfigFile", Environment.resolvePath("conf", "client-config.wsdd"));
    }

    /**
     * @param configuration the hlinkForms configuration mechanism.
     *
     * @throws ConfigurationException if any of the required configuration properties are missing.
     */
    public SOAPClientTransport(ParameterSet configuration) throws ConfigurationException {
        this.parameters = configuration;

        baseUrl = configuration.getProperty(BASE_URL);
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        // configure the proxy settings
        configureProxy(configuration);

        // configure the timeout settings.
        configureTimeouts(configuration);

        // configure HTTPs connection
        if (baseUrl.toLowerCase().startsWith("https:")) {
            configureHttps(configuration);
        }
    }

    private void configureProxy(ParameterSet configuration) throws ConfigurationException {
        // check for proxy arguments.
        String proxyHostName = configuration.getProperty(PROXY_HOST);
        String proxyPort = configuration.getProperty(PROXY_PORT);
        try {
            if (proxyPort != null && proxyPort.length() > 0) {
                Integer.parseInt(proxyPort);
            }
        } catch (NumberFormatException e) {
            throw new ConfigurationException("HttpClientTransport proxyPort configuration is not valid: " + proxyPort, e);
        }
        String proxyUserName = configuration.getProperty(PROXY_USERNAME);
        String proxyPassword = configuration.getProperty(PROXY_PASSWORD);

        // set the proxy host name and port number values.
        if (baseUrl.toLowerCase().startsWith("https:")) {
            if (proxyHostName != null && proxyHostName.length() > 0) {
                AxisProperties.setProperty("https.proxyHost", proxyHostName);
                AxisProperties.setProperty("https.proxyPort", proxyPort);
            }

            if (proxyUserName == null || proxyUserName.length() <= 0) {
                return;
            }
            AxisProperties.setProperty("https.proxyUser", proxyUserName);
            AxisProperties.setProperty("https.proxyPassword", proxyPassword);

            if (!HttpClientTransport.e) {
                return;
            }
        }

        if (proxyHostName != null && proxyHostName.length() > 0) {
            AxisProperties.setProperty("http.proxyHost", proxyHostName);
            AxisProperties.setProperty("http.proxyPort", proxyPort);
        }

        if (proxyUserName != null && proxyUserName.length() > 0) {
            AxisProperties.setProperty("http.proxyUser", proxyUserName);
            AxisProperties.setProperty("http.proxyPassword", proxyPassword);
        }

    }

    private void configureTimeouts(ParameterSet configuration) throws ConfigurationException {
        // set the socket timeout value
        AxisProperties.setProperty("axis.http.client.connection.default.so.timeout", "" + getSoTimeout(configuration));

        // set the connection timeout value
        AxisProperties.setProperty("axis.http.client.connection.default.connection.timeout",
                "" + getConnectionTimeout(configuration));


        // set timeout values for connection manager pool
        String poolTimeout = configuration.getProperty(CONNECTION_POOL_TIMEOUT);

        // set the connection pool timeout
        if (poolTimeout != null && poolTimeout.length() > 0) {
            try {
                int pt = Integer.parseInt(poolTimeout);
                if (pt > 0) {
                    AxisProperties.setProperty("axis.http.client.connection.pool.timeout", poolTimeout);
                }
            } catch (NumberFormatException e) {
                throw new ConfigurationException("connectionPoolTimeout configuration is invalid: " +
                        poolTimeout, e);
            }
        }

        String maxConnPerHost = configuration.getProperty(MAX_CONNECTION_PER_HOST);

        // set the maximum connections per host
        if (maxConnPerHost != null && maxConnPerHost.length() > 0) {
            try {
                int pt = Integer.parseInt(maxConnPerHost);
                if (pt > 0) {
                    AxisProperties.setProperty("axis.http.client.maximum.connections.per.host", maxConnPerHost);
                }
            } catch (NumberFormatException e) {
                throw new ConfigurationException("maxConnectionPerHost configuration is invalid: " +
                        maxConnPerHost, e);
            }
        }
    }

    private synchronized void configureHttps(ParameterSet configuration) throws ConfigurationException {
        boolean verifyHostName = Boolean.valueOf(configuration.getProperty(HttpClientTransportBase.VERIFY_HOSTNAME)).booleanValue();
        KeyStore keyStore = getHttpsKeyStore();
        KeyStore trustStore = getHttpsTrustStore();

        registerHttpsProtocol(keyStore, null, trustStore, verifyHostName);

        httpsInitialized = true;
    }

    private void registerHttpsProtocol(KeyStore keyStore, char[] password, KeyStore trustedKeyStore,
                                       boolean verifyHostName) throws ConfigurationException {
        try {
            SSLClientSocketFactory factory = new SSLClientSocketFactory(keyStore, password, trustedKeyStore, verifyHostName);
            Protocol.registerProtocol("https",
                    new Protocol("https", factory, 443));
        } catch (GeneralSecurityException ex) {
            throw new ConfigurationException("GeneralSecurityException occurred when generating SSLClientSocketFactory.", ex);
        }
    }

    public Content send(Content content) throws TransportException {
        throw new IllegalArgumentException("This send(content) method is not supported.");
    }

    /**
     *
     * @param content the SOAP content to delivery to the remote web service.
     * @param requestPath if this parameter does not start with http prefix, it will be treated as a relative path
     *                  and it will be added to the base url to form the delivery destination URL.
     * @return the SOAP response wrapped as content.
     * @throws TransportException if the content is not SOAP content, the request path is empty or the delivery fails.
     */
    public Content send(Content content, String requestPath) throws TransportException {
        if (!(content instanceof SOAPContent)) {
            throw new TransportException("Currently non SOAPContent messages can not be delivered by the " +
                    "SOAPClientTransport.");
        }

        if (requestPath == null || requestPath.trim().length() == 0) {
            throw new TransportException("requestPath is null or empty.");
        }

        String actualURL = null;
        String normRequestPath = requestPath.toLowerCase();

        if (normRequestPath.startsWith("http")) {
            actualURL = requestPath;
            if (!httpsInitialized && normRequestPath.startsWith("https")) {
                try {
                    configureHttps(parameters);
                } catch (ConfigurationException e) {
                    throw new TransportException("Failed to initialize https protocol.", e);
                }
            }
        } else {
            // ensure the leading slash
            if (!requestPath.startsWith("/")) {
                requestPath = "/" + requestPath;
            }
            actualURL = this.baseUrl + requestPath;
        }

        try {
            SOAPContent soapRequest = (SOAPContent) content;

            // Create a connection to the provider
            SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
            // Request and get the response
            SOAPMessage response = connection.call(soapRequest.getSOAPMessage(), actualURL);

            // wrap the response message.
            return new DefaultSOAPContent(response);
        } catch (SOAPException e) {
            throw new TransportException("SOAPException occurred during delivery to the backend server: "
                    + actualURL, e);
        }
    }

    public TransportConnection getConnection() throws TransportException {
        return this;
    }

    public void close() throws TransportException {
        // does nothing at moment.
    }

    public void closeSilently() {
        try {
            close();
        } catch (Throwable e) {
            log.warn("Exception when close connection.", e);
        }
    }
}
