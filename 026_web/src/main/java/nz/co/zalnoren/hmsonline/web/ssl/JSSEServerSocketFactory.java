/*
 * Builds TLS server sockets for a Tomcat connector from key material supplied by
 * SSLSecurityManager. The first createSocket call builds an SSLContext from the server key store,
 * its password and a trust store, then caches that context's server socket factory, which later
 * calls reuse. Each created and each accepted socket gets the client-auth flag read from the
 * manager during that setup.
 */
package nz.co.zalnoren.hmsonline.web.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.util.net.ServerSocketFactory;

public class JSSEServerSocketFactory extends ServerSocketFactory {

	// defaults for configuration
	static String defaultProtocol = "TLS";
	static String defaultAlgorithm = "SunX509";
	//allow client authentication
	static boolean defaultClientAuth = false;

	private static final Log LOG = LogFactory.getLog(JSSEServerSocketFactory.class);
	private boolean clientAuth = false;
	private SSLServerSocketFactory sslProxy = null;

	public JSSEServerSocketFactory() {
	}

	public ServerSocket createSocket(int port) throws IOException {
		// The socket factory is built on first use, and clientAuth is also set during that step,
		// so it must run before initServerSocket reads the flag.
		if (sslProxy == null)
			initProxy();

		ServerSocket socket = sslProxy.createServerSocket(port);
		initServerSocket(socket);
		return socket;
	}

	public ServerSocket createSocket(int port, int backlog) throws IOException {
		if (sslProxy == null)
			initProxy();

		ServerSocket socket = sslProxy.createServerSocket(port, backlog);
		initServerSocket(socket);
		return socket;
	}

	public ServerSocket createSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
		if (sslProxy == null)
			initProxy();

		ServerSocket socket = sslProxy.createServerSocket(port, backlog, ifAddress);
		initServerSocket(socket);
		return socket;
	}

	private void initProxy()
		throws IOException {
		try {

			// check if protocol is set (from config)
			String protocol = (String) attributes.get("protocol");

			if (protocol == null)
				protocol = JSSEServerSocketFactory.defaultProtocol;

			// check if algorithm is set (from config)
			String algorithm = (String) attributes.get("algorithm");

			if (algorithm == null)
				algorithm = JSSEServerSocketFactory.defaultAlgorithm;

			SSLSecurityManager sm = SSLSecurityManager.getInstance();
			// This flag is later applied both to the listening socket in initServerSocket and to
			// each accepted socket in acceptSocket.
			this.clientAuth = sm.getClientAuth();
			KeyStore keyStore = sm.getSSLServerKeyStore();
			KeyStore trustStore = sm.getTrustStore();

			// KeyManagerFactory.init needs the password as a char array to unlock the private key
			// entries in keyStore.
			char[] keyStorePass = sm.getSSLKeyStorePass().toCharArray();
			
			SSLContext context = getContext(keyStore, keyStorePass, trustStore);
			sslProxy = context.getServerSocketFactory();
		} catch (Exception e) {
			LOG.error("Error occurred when initializing SSL Socket Factory.", e);
			// IOExceptions are rethrown unchanged, while any other failure, such as a
			// GeneralSecurityException, is wrapped in an IOException that keeps only the message,
			// so callers handle a single exception type.
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Key managers come from keyStore unlocked with keyStorePass, and trust managers come from
	 * trustStore; both initialize a TLS context seeded with a new SecureRandom.
	 */
	private synchronized SSLContext getContext(KeyStore keyStore, char[] keyStorePass, KeyStore trustStore)
		throws IOException, GeneralSecurityException {

		KeyManagerFactory kmf = null;
		kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, keyStorePass);

		TrustManagerFactory tmf = null;
		tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(trustStore);
		SSLContext ctx = null;

		ctx = SSLContext.getInstance("TLS");
		KeyManager[] kms = kmf.getKeyManagers();

		TrustManager[] tms = tmf.getTrustManagers();
		ctx.init(kms, tms, new SecureRandom());
		return ctx;
	}

	public Socket acceptSocket(ServerSocket socket)
		throws IOException {
		SSLSocket asock = null;
		try {
			// The cast holds only for server sockets made by this factory, whose accept returns an
			// SSLSocket.
			asock = (SSLSocket) socket.accept();
			asock.setNeedClientAuth(clientAuth);
		} catch (SSLException e) {
			// The new exception's message is this text followed directly by the SSLException's
			// toString output.
			throw new SocketException("SSL handshake error" + e.toString());
		}
		return asock;
	}

	private void initServerSocket(ServerSocket ssocket) {
		SSLServerSocket socket = (SSLServerSocket) ssocket;
		//get default enabled cipher suites and set
		String cipherSuites[] = socket.getEnabledCipherSuites();
		socket.setEnabledCipherSuites(cipherSuites);
		// When true, a handshake fails unless the client presents a certificate the trust managers
		// accept.
		socket.setNeedClientAuth(clientAuth);
	}

	/**
	 * Starts the TLS handshake now instead of on the first read or write; sock must be an
	 * SSLSocket.
	 */
	public void handshake(Socket sock)
		throws IOException {
		((SSLSocket) sock).startHandshake();
	}

}
