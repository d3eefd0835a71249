package nz.co.aldazo.hms2.httpclient;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;

import com.thoughtworks.xstream.XStream;

import net.zalnoren.IRequest;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.security.SSLKeyStoreManager;

/**
 * An HTTP(S) connection to a server, kept per server and user profile. Over HTTPS it presents the signature key
 * of the user profile (when one is given) and checks the server against the SSL trust store.
 */
public class HttpConnectionClient {

	private static final Map<String, HttpConnectionClient> clients = new HashMap<String, HttpConnectionClient>();

	private final String baseUrl;

	private final boolean verifyHostname;

	private final UserProfile userProfile;

	private final String[] ciphers;

	private HttpClient httpClient;

	private HttpConnectionClient(String baseUrl, boolean verifyHostname, UserProfile userProfile, String[] ciphers) {
		this.baseUrl = baseUrl;
		this.verifyHostname = verifyHostname;
		this.userProfile = userProfile;
		this.ciphers = ciphers;
	}

	public static HttpConnectionClient getHttpConnectionClient(String baseUrl, boolean verifyHostname, UserProfile userProfile) {
		return getHttpConnectionClient(baseUrl, verifyHostname, userProfile, null);
	}

	/**
	 * The client of the server for the user profile (none: no client key), limited to the cipher suites when
	 * they are given.
	 */
	public static synchronized HttpConnectionClient getHttpConnectionClient(String baseUrl, boolean verifyHostname, UserProfile userProfile, String[] ciphers) {
		String key = baseUrl + "|" + (userProfile == null ? "" : userProfile.getName());
		HttpConnectionClient client = clients.get(key);
		if (client == null) {
			client = new HttpConnectionClient(baseUrl, verifyHostname, userProfile, ciphers);
			clients.put(key, client);
		}
		return client;
	}

	public synchronized void openConnection() throws IOException, SecurityException, GeneralSecurityException {
		if (httpClient != null) {
			return;
		}
		URL url = new URL(baseUrl);
		HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
		if ("https".equalsIgnoreCase(url.getProtocol())) {
			SSLKeyStoreManager manager = SSLKeyStoreManager.getInstance();
			KeyStore keyStore = null;
			char[] password = manager.getSSLKeyStorePass().toCharArray();
			if (userProfile != null) {
				keyStore = manager.getUserSignatureKeyStore(userProfile.getMessaging().getMailbox(), userProfile.getPassphrase());
			}
			SSLClientSocketFactory factory = new SSLClientSocketFactory(keyStore, password, manager.getTrustStore(), verifyHostname);
			factory.enabledCipherSuites = ciphers;
			client.getHostConfiguration().setHost(url.getHost(), url.getPort() > 0 ? url.getPort() : 443, new Protocol("https", factory, 443));
		} else {
			client.getHostConfiguration().setHost(url.getHost(), url.getPort() > 0 ? url.getPort() : 80, Protocol.getProtocol("http"));
		}
		httpClient = client;
	}

	public synchronized void closeConnection() {
		if (httpClient != null) {
			((MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager()).shutdown();
			httpClient = null;
		}
	}

	public synchronized boolean isConnected() {
		return httpClient != null;
	}

	public synchronized HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * POSTs the request as XML (XStream) to "&lt;base URL&gt;/&lt;service type&gt;".
	 */
	public HttpResponse post(IRequest request, String serviceType) throws IOException, HttpException {
		HttpClient client = getHttpClient();
		if (client == null) {
			throw new HttpException("The connection to " + baseUrl + " is not open.");
		}
		String path = new URL(baseUrl).getPath();
		PostMethod post = new PostMethod((path.endsWith("/") ? path : path + "/") + serviceType);
		post.setRequestEntity(new StringRequestEntity(new XStream().toXML(request), "text/xml", "UTF-8"));
		try {
			int status = client.executeMethod(post);
			org.apache.commons.httpclient.Header type = post.getResponseHeader("Content-Type");
			return new HttpResponse(status, type == null ? null : type.getValue(), post.getResponseBody(), post.getResponseCharSet());
		} catch (org.apache.commons.httpclient.HttpException e) {
			throw new HttpException("The request " + serviceType + " to " + baseUrl + " failed: " + e.getMessage(), e);
		} finally {
			post.releaseConnection();
		}
	}
}
