package nz.co.aldazo.hms2.httpclient;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Sends HTTP(S) requests to one server (commons-httpclient), through a proxy when one is given. For HTTPS it
 * presents the key store and checks the server against the trust store.
 */
public class HttpSender {

	private final HttpClient client;

	/**
	 * @param proxyHost none when null or empty
	 * @param keyStore client key store for HTTPS, or null
	 * @param trustStore trust store for HTTPS; null: the platform's default trust store
	 */
	public HttpSender(String scheme, String host, int port, String proxyHost, int proxyPort, String proxyUser, String proxyPassword,
			int connectionTimeout, int soTimeout, KeyStore keyStore, char[] keyStorePassword, KeyStore trustStore, boolean verifyHostname)
			throws GeneralSecurityException {
		this(scheme, host, port, proxyHost, proxyPort, proxyUser, proxyPassword, connectionTimeout, soTimeout, keyStore, keyStorePassword, trustStore,
				verifyHostname, false);
	}

	/**
	 * @param disableSSL when set the server certificate is not checked
	 */
	public HttpSender(String scheme, String host, int port, String proxyHost, int proxyPort, String proxyUser, String proxyPassword,
			int connectionTimeout, int soTimeout, KeyStore keyStore, char[] keyStorePassword, KeyStore trustStore, boolean verifyHostname,
			boolean disableSSL) throws GeneralSecurityException {
		client = new HttpClient(new MultiThreadedHttpConnectionManager());
		client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
		client.getHttpConnectionManager().getParams().setSoTimeout(soTimeout);
		HostConfiguration configuration = client.getHostConfiguration();
		boolean https = "https".equalsIgnoreCase(scheme);
		int actualPort = port > 0 ? port : https ? 443 : 80;
		if (https) {
			SSLClientSocketFactory factory = new SSLClientSocketFactory(keyStore, keyStorePassword, disableSSL ? null : trustStore, verifyHostname && !disableSSL, disableSSL);
			configuration.setHost(host, actualPort, new Protocol("https", factory, 443));
		} else {
			configuration.setHost(host, actualPort, Protocol.getProtocol("http"));
		}
		if (proxyHost != null && proxyHost.trim().length() > 0) {
			configuration.setProxy(proxyHost.trim(), proxyPort);
			if (proxyUser != null && proxyUser.length() > 0) {
				client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUser, proxyPassword));
			}
		}
	}

	private HttpResponse execute(HttpMethod method) throws HttpException {
		try {
			int status = client.executeMethod(method);
			Header type = method.getResponseHeader("Content-Type");
			String charset = method instanceof org.apache.commons.httpclient.HttpMethodBase ? ((org.apache.commons.httpclient.HttpMethodBase) method).getResponseCharSet() : null;
			return new HttpResponse(status, type == null ? null : type.getValue(), method.getResponseBody(), charset);
		} catch (IOException e) {
			throw new HttpException("The HTTP request to " + method.getPath() + " failed: " + e.getMessage(), e);
		} finally {
			method.releaseConnection();
		}
	}

	public HttpResponse get(String path) throws HttpException {
		return execute(new GetMethod(path));
	}

	/**
	 * GETs the resource from the byte range (e.g. "bytes=100-"), to resume a download; none when null.
	 */
	public HttpResponse download(String path, String range) throws HttpException {
		GetMethod get = new GetMethod(path);
		if (range != null && range.length() > 0) {
			get.setRequestHeader("Range", range);
		}
		return execute(get);
	}

	public HttpResponse postForm(String path, NameValuePair[] form) throws HttpException {
		PostMethod post = new PostMethod(path);
		post.setRequestBody(form);
		return execute(post);
	}

	/**
	 * POSTs the XML document with the given request headers.
	 */
	public HttpResponse postXML(String path, String xml, NameValuePair[] headers) throws HttpException {
		PostMethod post = new PostMethod(path);
		for (int i = 0; i < headers.length; i++) {
			post.setRequestHeader(headers[i].getName(), headers[i].getValue());
		}
		try {
			post.setRequestEntity(new StringRequestEntity(xml, "text/xml", "UTF-8"));
		} catch (IOException e) {
			throw new HttpException("Cannot encode the request: " + e.getMessage(), e);
		}
		return execute(post);
	}

	/**
	 * POSTs the files as a multipart form, each as the part "file".
	 */
	public HttpResponse fileUpload(String path, File[] files) throws HttpException {
		PostMethod post = new PostMethod(path);
		Part[] parts = new Part[files.length];
		for (int i = 0; i < files.length; i++) {
			try {
				parts[i] = new FilePart("file", files[i]);
			} catch (IOException e) {
				throw new HttpException("Cannot read " + files[i] + ": " + e.getMessage(), e);
			}
		}
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
		return execute(post);
	}

	public void closeConnection() {
		((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
	}
}
