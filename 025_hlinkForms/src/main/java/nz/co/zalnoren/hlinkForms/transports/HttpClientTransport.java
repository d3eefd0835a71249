package nz.co.zalnoren.hlinkForms.transports;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.submission.transport.Transport;
import com.ixtero.forms.api.submission.transport.TransportConnection;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.engine.content.DefaultContent;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import nz.co.aldazo.hms2.httpclient.HttpException;
import nz.co.aldazo.hms2.httpclient.HttpResponse;
import nz.co.aldazo.hms2.httpclient.HttpSender;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;

/**
 * A HTTP transport that sends Forms contents to the configured server.
 * 
 *
 */
public class HttpClientTransport extends HttpClientTransportBase implements Transport, TransportConnection
{
	private static final Logger log = Logger.getLogger(HttpClientTransport.class);
	private final HttpSender sender;

	private final String requestPath;
	
	public static boolean debugMode = false;
	public static boolean e;

	/**
	 * Creates a new instance of HttpClientTransport object with it's configuration defined by
	 * the <code>configuration</code>.
	 * 
	 * @param parameterSet configuration parameters.
	 * @throws ConfigurationException if there is error in the configuration parameters.
	 */
	public HttpClientTransport(ParameterSet parameterSet) throws ConfigurationException
	{
		this.sender = createSender(parameterSet);
		this.requestPath = parameterSet.getProperty(REQUEST_PATH);
	}

	private HttpSender createSender(ParameterSet parameterSet) throws ConfigurationException
	{
		boolean debugMode = HttpClientTransport.debugMode;
		
		//BASE URL
		URI baseUrl;
		try
		{
			baseUrl = new URI(parameterSet.getProperty(BASE_URL));
		} catch (URISyntaxException ex)
		{
			throw new ConfigurationException("HttpClientTransport configuration is not valid. the Quantum Server base URL is not valid.", ex);
		}
		String scheme = baseUrl.getScheme();
		String host = baseUrl.getHost();
		int port = baseUrl.getPort();
		if (port == -1 || port == 0)
		{
			if(scheme.equalsIgnoreCase("https"))
			{
				port = 443;
				if(debugMode) port=80;
			}else
			{
				port = 80;
			}
		}

		//PROXY HOST:port
		String proxyHost = parameterSet.getProperty(PROXY_HOST);
		
		int proxyPort = 0;
		String proxyPortString = parameterSet.getProperty(PROXY_PORT);
		try
		{
			if (proxyPortString != null && proxyPortString.length() > 0)
			{
				proxyPort = Integer.parseInt(proxyPortString);
				if(debugMode)proxyPort=0;
			}
		} catch (NumberFormatException ex)
		{
			throw new ConfigurationException("HttpClientTransport proxyPort configuration is not valid: " + proxyPortString, ex);
		}

		String proxyUserName = parameterSet.getProperty(PROXY_USERNAME);
		String proxyPassword = parameterSet.getProperty(PROXY_PASSWORD);
		
		
		int soTimeout = getSoTimeout(parameterSet);
		
		int connectionTimeout = getConnectionTimeout(parameterSet);

		//https parameters
		boolean verifyHostname = Boolean.valueOf(parameterSet.getProperty(VERIFY_HOSTNAME)).booleanValue();
		
		char[] keyStorePassword = null;
		boolean disableSSL = true;

		KeyStore httpsKeyStore = null;
		KeyStore httpsTrustStore = null;
		
		if (scheme.equalsIgnoreCase("https"))
		{
			httpsKeyStore = getHttpsKeyStore();
			httpsTrustStore = getHttpsTrustStore();
			
			if(debugMode)
			{
				httpsKeyStore = null;
				httpsTrustStore = null;
			}
		}
		
		try
		{
			return new HttpSender(scheme, host, port, proxyHost, proxyPort, proxyUserName, proxyPassword, connectionTimeout, soTimeout, httpsKeyStore, keyStorePassword, httpsTrustStore, verifyHostname, disableSSL);
		} catch (GeneralSecurityException ex)
		{
			throw new ConfigurationException("Error when construct HttpSender instance.", ex);
		}
	}

	public TransportConnection getConnection() throws TransportException
	{
		return this;
	}
	/**
	 * @see com.ixtero.forms.api.submission.transport.TransportConnection#close()
	 * @exception TransportException	if any exception when closing the connection
	 */
	public void close() throws TransportException
	{
		this.sender.closeConnection();
	}

	/**
	 * @see com.ixtero.forms.api.submission.transport.TransportConnection#closeSilently()
	 */
	public void closeSilently()
	{
		try
		{
			this.close();
		} catch (Throwable cause)
		{
			log.warn("Exception when close connection.", cause);
		}
	}

	/**
	 * Sends an Forms XMLContent to the configured default target URL.
	 * 
	 * @exception TransportException	if the specified content is not a XMLContent
	 * @exception TransportException	if any IOException or HttpException when sending the message. 
	 */
	public Content send(Content content) throws TransportException
	{
		if (!(content instanceof XMLContent))
		{
			throw new TransportException("Currently non XMLContent messages can not be delivered by the HTTPClientTransport.");
		}

		Content ret = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			content.writeToStream(baos);
			String payload = baos.toString();
			HttpResponse response = sender.postXML(this.requestPath, payload, new NameValuePair[0]);
			if (response.getContentType() != null && response.getContentType().contains("text/xml"))
			{
				DefaultXMLContentFactory xmlFactory = new DefaultXMLContentFactory();
				ret = xmlFactory.createXMLContent(response.getContent());
				if(!debugMode) return ret;
			}
			
			//return a DefaultContent if response is not a xml message
			if(response.getStatusCode()/100 != 2)
			{
				throw new TransportException("The Quantum server responded (for request path '" + requestPath + "') with http code " + response.getStatusCode() + ": " + response.getContent());
			}
			
			ret = new DefaultContent(response.getContent().getBytes());
			
			log.info("non xml response from Quantum server:" + response.getStatusCode() + ": " + response.getContent());
		} catch (IOException e)
		{
			throw new TransportException("error occurred when serializing Content.", e);
		} catch (HttpException e)
		{
			throw new TransportException("HttpException when sending content.", e);
		} catch (ConfigurationException e)
		{
			throw new TransportException("Error occurred when processing http response.", e);
		} catch (FormsException e)
		{
			throw new TransportException("Error occurred when processing http response.", e);
		}
		
		return ret;
	}

}
