package nz.co.aldazo.hms2.httpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets for commons-httpclient with a client key store and a trust store; with verifyHostname the name
 * of the server must match its certificate. Without a trust store the platform's default trust store is used.
 */
public class SSLClientSocketFactory implements SecureProtocolSocketFactory {

	private final SSLContext context;

	private final boolean verifyHostname;

	/** The cipher suites the sockets may use; the default ones when null. */
	String[] enabledCipherSuites;

	public SSLClientSocketFactory(KeyStore keyStore, char[] keyStorePassword, KeyStore trustStore, boolean verifyHostname) throws GeneralSecurityException {
		this(keyStore, keyStorePassword, trustStore, verifyHostname, false);
	}

	/**
	 * @param trustAll every server certificate is accepted (the server certificate check is disabled)
	 */
	SSLClientSocketFactory(KeyStore keyStore, char[] keyStorePassword, KeyStore trustStore, boolean verifyHostname, boolean trustAll) throws GeneralSecurityException {
		this.verifyHostname = verifyHostname;
		KeyManager[] keyManagers = null;
		if (keyStore != null) {
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore, keyStorePassword);
			keyManagers = factory.getKeyManagers();
		}
		TrustManager[] trustManagers;
		if (trustStore != null) {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(trustStore);
			trustManagers = factory.getTrustManagers();
		} else if (trustAll) {
			trustManagers = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
		} else {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			trustManagers = factory.getTrustManagers();
		}
		context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, null);
	}

	private Socket checked(Socket socket, String host) throws IOException {
		if (enabledCipherSuites != null) {
			((SSLSocket) socket).setEnabledCipherSuites(enabledCipherSuites);
		}
		if (verifyHostname) {
			SSLSocket ssl = (SSLSocket) socket;
			SSLParameters sslParameters = ssl.getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sslParameters);
			try {
				ssl.startHandshake();
			} catch (IOException e) {
				socket.close();
				throw e;
			}
		}
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return checked(context.getSocketFactory().createSocket(host, port, localAddress, localPort), host);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		Socket socket = context.getSocketFactory().createSocket();
		if (localAddress != null) {
			socket.bind(new InetSocketAddress(localAddress, localPort));
		}
		socket.connect(new InetSocketAddress(host, port), timeout);
		return checked(socket, host);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return checked(context.getSocketFactory().createSocket(host, port), host);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return checked(context.getSocketFactory().createSocket(socket, host, port, autoClose), host);
	}
}
