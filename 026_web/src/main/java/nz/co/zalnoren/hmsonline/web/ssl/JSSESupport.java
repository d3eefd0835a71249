package nz.co.zalnoren.hmsonline.web.ssl;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.tomcat.util.net.SSLSupport;

/**
 * The SSL information of a connection (cipher suite, peer certificates, key size, session id)
 * for the Tomcat connector.
 */
class JSSESupport implements SSLSupport {

	private final SSLSocket socket;

	JSSESupport(SSLSocket socket) {
		this.socket = socket;
	}

	public String getCipherSuite() throws IOException {
		return socket.getSession().getCipherSuite();
	}

	public Object[] getPeerCertificateChain() throws IOException {
		return getPeerCertificateChain(false);
	}

	public Object[] getPeerCertificateChain(boolean force) throws IOException {
		SSLSession session = socket.getSession();
		Certificate[] certificates;
		try {
			certificates = session.getPeerCertificates();
		} catch (SSLPeerUnverifiedException ex) {
			return null;
		}
		ArrayList chain = new ArrayList();
		for (int i = 0; i < certificates.length; i++) {
			if (certificates[i] instanceof X509Certificate) {
				chain.add(certificates[i]);
			}
		}
		return chain.isEmpty() ? null : (X509Certificate[]) chain.toArray(new X509Certificate[chain.size()]);
	}

	public Integer getKeySize() throws IOException {
		String cipherSuite = getCipherSuite();
		for (int i = 0; i < ciphers.length; i++) {
			if (cipherSuite.indexOf(ciphers[i].phrase) >= 0) {
				return Integer.valueOf(ciphers[i].keySize);
			}
		}
		return Integer.valueOf(0);
	}

	public String getSessionId() throws IOException {
		byte[] id = socket.getSession().getId();
		if (id == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < id.length; i++) {
			String hex = Integer.toHexString(id[i] & 0xff);
			if (hex.length() < 2) {
				buffer.append('0');
			}
			buffer.append(hex);
		}
		return buffer.toString();
	}
}
