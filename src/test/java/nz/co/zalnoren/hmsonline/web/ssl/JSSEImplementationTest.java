package nz.co.zalnoren.hmsonline.web.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * The launched HMS Online answers over TLS on its HTTPS connector, with the key of the configured user's GRA
 * signature key store.
 */
class JSSEImplementationTest {

	@Test
	void httpsConnectorAnswersWithTheUsersSignatureKey() throws Exception {
		TrustManager acceptAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { acceptAll }, null);

		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + TestServer.getSecurePort() + "/")
				.openConnection();
		connection.setSSLSocketFactory(context.getSocketFactory());
		connection.setHostnameVerifier((host, session) -> true);

		assertEquals(200, connection.getResponseCode());
		X509Certificate server = (X509Certificate) connection.getServerCertificates()[0];
		assertEquals("CN=alice.test signature,O=HMS Test", server.getSubjectX500Principal().getName());
		String body = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
		assertTrue(body.contains("MessageExchange"), body);
	}
}
