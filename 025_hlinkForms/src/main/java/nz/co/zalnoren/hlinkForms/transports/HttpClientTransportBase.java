package nz.co.zalnoren.hlinkForms.transports;

import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import nz.co.aldazo.hms2.httpclient.HttpSenderUtils;

/**
 * This is a based class which provides properties definitions for HTTP transport
 * and some parameters parsing methods.
 * 
 *
 */
public class HttpClientTransportBase
{
	/////////////////////////
	//general properties
	/////////////////////////
	/** base URL. */
	public static final RequiredParameter BASE_URL = new RequiredParameter("baseURL");
	/** request path to the base URL. */
	public static final RequiredParameter REQUEST_PATH = new RequiredParameter("requestPath");
	/////////////////////////
	//http properties
	/////////////////////////
	/** http proxy host. */
	public static final Parameter PROXY_HOST = new Parameter("proxyHost");
	/** http proxy port. */
	public static final Parameter PROXY_PORT = new Parameter("proxyPort");
	/** http proxy user name. */
	public static final Parameter PROXY_USERNAME = new Parameter("proxyUserName");
	/** http proxy password. */
	public static final Parameter PROXY_PASSWORD = new Parameter("proxyPassword");
	/** http SO_TIMEOUT. */
	public static final Parameter SO_TIMEOUT = new Parameter("soTimeout", "180000");
	/** http CONNECTION_TIMEOUT. */
	public static final Parameter CONNECTION_TIMEOUT = new Parameter("connectionTimeout", "120000");
	/** http CONNECTION_POOL_TIMEOUT. */
	public static final Parameter CONNECTION_POOL_TIMEOUT = new Parameter("connectionPoolTimeout", "300000");
	/** http MAX_CONNECTION_PER_HOST. */
	public static final Parameter MAX_CONNECTION_PER_HOST = new Parameter("maxConnectionPerHost", "10");
	/////////////////////////
	//https properties
	/////////////////////////
	/** to use HMS user key store. */
	public static final Parameter USE_HMS_USER_KEYSTORE = new Parameter("useHMSUserKeyStore");
	/** HMS user. */
	public static final RequiredParameter HTTPS_HMS_USER = new RequiredParameter("httpsHMSUser");
	/** key store. */
	public static final Parameter KEY_STORE = new Parameter("keystore");
	/** key store type. */
	public static final Parameter KEY_STORE_TYPE = new Parameter("keystoreType", "JKS");
	/** key store password. */
	public static final Parameter KEY_STORE_PASS = new Parameter("keystorePassword");
	/** trust store. */
	public static final Parameter TRUST_STORE = new Parameter("trustStore");
	/** trust store password. */
	public static final Parameter TRUST_STORE_PASS = new Parameter("trustStorePassword");
	/** verify hostname or not. */
	public static final Parameter VERIFY_HOSTNAME = new Parameter("verifyHostname", "true");
	
	/////////////////////////
	//Methods
	/////////////////////////
	
	/**
	 * Gets the key store for https connection.
	 * @return	key store
	 * @exception ConfigurationException	if there is error when loading the key store
	 */
	protected KeyStore getHttpsKeyStore() throws ConfigurationException
	{
		try
		{
			return HttpSenderUtils.getHttpsKeyStore();
		} catch (GeneralSecurityException e)
		{
			throw new ConfigurationException("error when load https key store.", e);
		}catch (nz.co.aldazo.hms2.exception.SecurityException e)
		{
			throw new ConfigurationException("error when load https key store.", e);
		}
	}

	/**
	 * Gets the trust store for https connection.
	 * @return	trust store
	 * @exception ConfigurationException	if there is error when loading the trust store
	 */
	protected KeyStore getHttpsTrustStore() throws ConfigurationException
	{
		return HttpSenderUtils.getHttpsTrustStore();
	}
	
	/**
	 * Gets the soTimeout.
	 * @param parameterSet	configuration parameters
	 * @return	input stream timeout
	 * @exception ConfigurationException	if there is error when parsing the configuration parameters
	 */
	protected int getSoTimeout(ParameterSet parameterSet) throws ConfigurationException
	{
		//SO_TIMEOUT
		int soTimeout = 0;
		String soTimeoutString = parameterSet.getProperty(SO_TIMEOUT);
		if (soTimeoutString != null && soTimeoutString.length() > 0)
		{
			try
			{
				soTimeout = Integer.parseInt(soTimeoutString);
			} catch (NumberFormatException ex)
			{
				throw new ConfigurationException("soTimeout configuration is invalid: " + soTimeoutString, ex);
			}
		}
		return soTimeout;
	}
	
	/**
	 * Gets the CONNECTION_TIMEOUT.
	 * @param parameterSet	configuration parameters
	 * @return	connection timeout
	 * @exception ConfigurationException	if there is error when parsing the configuration parameters
	 */
	protected int getConnectionTimeout(ParameterSet parameterSet) throws ConfigurationException
	{
		//CONNECTION_TIMEOUT
		int connectionTimeout = 0;
		String connectionTimeoutString = parameterSet.getProperty(CONNECTION_TIMEOUT);
		if (connectionTimeoutString != null && connectionTimeoutString.length() > 0)
		{
			try
			{
				connectionTimeout = Integer.parseInt(connectionTimeoutString);
			} catch (NumberFormatException ex)
			{
				throw new ConfigurationException("connectionTimeout configuration is invalid: " + connectionTimeoutString, ex);
			}
		}
		return connectionTimeout;
	}
	
	//runtime flag, flipped by the XML signature transformer
	public static boolean toggle = false;
	public static boolean flag, a;
}
