package net.zalnoren.common.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTP(S) client for one server: the URL set by {@link #setUrl(String)}, a client key store and a
 * trust store for HTTPS, a proxy and timeouts. Methods with a path relative to the server are sent to it.
 * commons-httpclient does the work.
 */
public class HttpClientProxy {

	private static final Log log = LogFactory.getLog(HttpClientProxy.class);

	private MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
	private HttpClient httpClient = new HttpClient(connectionManager);

	private URI url;
	private int connectionTimeout;
	private int soTimeout;
	private String keystoreFilename;
	private String keystorePassphrase;
	private String trustStoreFilename;
	private String trustStorePassphrase;
	private String proxyHost;
	private int proxyPort;
	private String proxyUserName;
	private String proxyPassword;
	private boolean verifyHostname = true;

	public void setUrl(String url) throws URIException {
		URI uri = new URI(url, false);
		if (!uri.isAbsoluteURI() || uri.getHost() == null)
			throw new URIException("not an absolute http(s) URL: " + url);
		this.url = uri;
	}

	/**
	 * @return the full URL of the path on the server
	 */
	public String getUrl(String path) {
		String base = url.getEscapedURIReference();
		if (base.endsWith("/") && path.startsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base + path;
	}

	/**
	 * Executes the method against the server; a method with a full URL of the server is sent the same way.
	 */
	public int executeMethod(HttpMethod method) throws IOException, GeneralSecurityException {
		if (url == null)
			throw new IllegalStateException("No URL set.");
		URI uri = method.getURI();
		if (uri.isAbsoluteURI()) {
			method.setURI(new URI(uri.getEscapedPathQuery(), true));
		} else {
			String basePath = url.getEscapedPath();
			if (basePath != null && basePath.length() > 1) {
				if (basePath.endsWith("/"))
					basePath = basePath.substring(0, basePath.length() - 1);
				method.setURI(new URI(basePath + uri.getEscapedPathQuery(), true));
			}
		}

		HostConfiguration hostConfiguration = new HostConfiguration();
		int port = url.getPort();
		if ("https".equalsIgnoreCase(url.getScheme())) {
			hostConfiguration.setHost(url.getHost(), port, new Protocol("https", createSocketFactory(), 443));
		} else {
			hostConfiguration.setHost(url.getHost(), port, Protocol.getProtocol("http"));
		}
		if (proxyHost != null && proxyHost.length() > 0) {
			hostConfiguration.setProxy(proxyHost, proxyPort);
			if (proxyUserName != null)
				httpClient.getState().setProxyCredentials(AuthScope.ANY,
						new UsernamePasswordCredentials(proxyUserName, proxyPassword));
		}
		connectionManager.getParams().setConnectionTimeout(connectionTimeout);
		connectionManager.getParams().setSoTimeout(soTimeout);

		if (log.isDebugEnabled())
			log.debug("Executing " + method.getName() + " " + getUrl(method.getURI().getEscapedPathQuery()));
		return httpClient.executeMethod(hostConfiguration, method);
	}

	public void stop() {
		connectionManager.shutdown();
	}

	/**
	 * @return the first private key in the key store
	 */
	public PrivateKey getPrivateKey() throws GeneralSecurityException, IOException {
		KeyStore keyStore = loadKeyStore(keystoreFilename, keystorePassphrase);
		if (keyStore == null)
			return null;
		char[] passphrase = keystorePassphrase == null ? null : keystorePassphrase.toCharArray();
		for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String alias = (String) aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				Key key = keyStore.getKey(alias, passphrase);
				if (key instanceof PrivateKey)
					return (PrivateKey) key;
			}
		}
		return null;
	}

	private SecureProtocolSocketFactory createSocketFactory() throws GeneralSecurityException, IOException {
		KeyManagerFactory keyManagerFactory = null;
		KeyStore keyStore = loadKeyStore(keystoreFilename, keystorePassphrase);
		if (keyStore != null) {
			keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, keystorePassphrase == null ? null : keystorePassphrase.toCharArray());
		}
		TrustManagerFactory trustManagerFactory = null;
		KeyStore trustStore = loadKeyStore(trustStoreFilename, trustStorePassphrase);
		if (trustStore != null) {
			trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(),
				trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers(), null);
		return new SocketFactory(context);
	}

	private static KeyStore loadKeyStore(String filename, String passphrase) throws GeneralSecurityException, IOException {
		if (filename == null)
			return null;
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(filename);
		try {
			keyStore.load(in, passphrase == null ? null : passphrase.toCharArray());
		} finally {
			in.close();
		}
		return keyStore;
	}

	private class SocketFactory implements SecureProtocolSocketFactory {

		private final SSLContext context;

		SocketFactory(SSLContext context) {
			this.context = context;
		}

		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return verify((SSLSocket) context.getSocketFactory().createSocket(socket, host, port, autoClose));
		}

		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
			return verify((SSLSocket) context.getSocketFactory().createSocket(host, port, localAddress, localPort));
		}

		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
				HttpConnectionParams params) throws IOException {
			Socket socket = new Socket();
			socket.bind(localAddress == null ? null : new InetSocketAddress(localAddress, localPort));
			socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
			return createSocket(socket, host, port, true);
		}

		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			return verify((SSLSocket) context.getSocketFactory().createSocket(host, port));
		}

		private Socket verify(SSLSocket socket) {
			if (verifyHostname) {
				SSLParameters parameters = socket.getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				socket.setSSLParameters(parameters);
			}
			return socket;
		}
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public String getKeystoreFilename() {
		return keystoreFilename;
	}

	public void setKeystoreFilename(String keystoreFilename) throws IOException {
		if (!new File(keystoreFilename).canRead())
			throw new FileNotFoundException("Key store not found: " + keystoreFilename);
		this.keystoreFilename = keystoreFilename;
	}

	public String getKeystorePassphrase() {
		return keystorePassphrase;
	}

	public void setKeystorePassphrase(String keystorePassphrase) {
		this.keystorePassphrase = keystorePassphrase;
	}

	public String getTrustStoreFilename() {
		return trustStoreFilename;
	}

	public void setTrustStoreFilename(String trustStoreFilename) throws IOException {
		if (!new File(trustStoreFilename).canRead())
			throw new FileNotFoundException("Trust store not found: " + trustStoreFilename);
		this.trustStoreFilename = trustStoreFilename;
	}

	public String getTrustStorePassphrase() {
		return trustStorePassphrase;
	}

	public void setTrustStorePassphrase(String trustStorePassphrase) {
		this.trustStorePassphrase = trustStorePassphrase;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public boolean isVerifyHostname() {
		return verifyHostname;
	}

	public void setVerifyHostname(boolean verifyHostname) {
		this.verifyHostname = verifyHostname;
	}
}
