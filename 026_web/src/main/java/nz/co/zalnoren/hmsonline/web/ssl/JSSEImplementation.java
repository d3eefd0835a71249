/*
 * Connects JSSE to Tomcat's SSL layer: construction fails with ClassNotFoundException when the
 * JSSE server socket factory class cannot be loaded, and otherwise it supplies the local socket
 * factory and per-socket SSL support.
 */
package nz.co.zalnoren.hmsonline.web.ssl;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.tomcat.util.net.SSLImplementation;
import org.apache.tomcat.util.net.SSLSupport;
import org.apache.tomcat.util.net.ServerSocketFactory;

public class JSSEImplementation extends SSLImplementation {

	public JSSEImplementation()
		throws ClassNotFoundException {
		// check to see if JSSE is installed
		Class.forName("javax.net.ssl.SSLServerSocketFactory");

	}

	public String getImplementationName() {
		return "JSSE";
	}

	public ServerSocketFactory getServerSocketFactory() {
		return new JSSEServerSocketFactory();
	}

	public SSLSupport getSSLSupport(Socket s) {

		// The cast throws ClassCastException if given a plain, non-SSL socket.
		return new JSSESupport((SSLSocket) s);
	}

}
