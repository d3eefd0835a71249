package net.zalnoren.gra.client;

import static au.gov.garvolia.pki.TestCertificates.csr;
import static au.gov.garvolia.pki.TestCertificates.keyPair;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import au.gov.garvolia.pki.TestCertificates;

import net.zalnoren.BadRequestException;
import net.zalnoren.IResponse;
import net.zalnoren.gra.UserGroupConstants;
import net.zalnoren.gra.response.GetAccountResponse;
import net.zalnoren.gra.response.GetCaInfoResponse;
import net.zalnoren.gra.response.GetCertificatesInfoResponse;
import net.zalnoren.gra.response.GetUserInfoResponse;
import net.zalnoren.gra.response.IssueCertificatesResponse;
import net.zalnoren.gra.server.GraServer;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

class GraConnectionClientTest {

	static GraServer server;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		server = new GraServer("gra");
		server.addUser("testedi", "otp-1", UserGroupConstants.END_USER);
		server.addUser("other", "otp-2", UserGroupConstants.END_USER);
		server.addUser("raedi", null, UserGroupConstants.RA_USER);
		port = server.start(0);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static GraConnectionClient client(int port) throws Exception {
		GraConnectionClient client = new GraConnectionClient();
		client.setUrl("http://127.0.0.1:" + port);
		client.setGraContextName("gra");
		client.setRaUserAccount("raedi");
		return client;
	}

	@Test
	void certificateLifeCycle() throws Exception {
		GraConnectionClient client = client(port);
		KeyPair cipherKeys = keyPair(), signatureKeys = keyPair();

		IssueCertificatesResponse issued = client.issueCertificateResponse("HLINK\\testedi", "otp-1",
				csr("CN=testedi, O=Clinic, C=NZ", cipherKeys), csr("CN=testedi, O=Clinic, C=NZ", signatureKeys));
		X509Certificate signatureCertificate = issued.getSignatureCertificateChain()[0];
		assertEquals(signatureKeys.getPublic(), signatureCertificate.getPublicKey());
		assertEquals(server.getCaCertificate(), issued.getSignatureCertificateChain()[1]);
		signatureCertificate.verify(server.getCaCertificate().getPublicKey());

		X509Certificate[] pending = client.getPendingCertificate("testedi", "cipher", issued.getTransactionID());
		assertEquals(issued.getCipherCertificateChain()[0], pending[0]);

		GetUserInfoResponse info = client.getUserInfoResponse("testedi");
		assertEquals(server.getCaCertificate().getSubjectX500Principal().getName(), info.getSignatureIssuerDN());

		// a certificate of another CA, registered and then activated with requests signed by the user
		KeyPair externalKeys = keyPair();
		X509Certificate external = certificate("CN=External CA, O=Other, C=AU", "CN=testedi, O=Clinic, C=NZ", externalKeys, -1000,
				86400000L, null);
		assertEquals(0, client.registerCertificate("testedi", "cipher", signatureKeys.getPrivate(), external));
		String issuerDN = external.getIssuerX500Principal().getName();
		String serial = external.getSerialNumber().toString();
		assertEquals(103, client.getAccountResponse(issuerDN, serial).getCode());
		assertTrue(client.activateCertificate("testedi", "testedi", issuerDN, external.getSerialNumber(), "cipher",
				signatureKeys.getPrivate()));
		GetAccountResponse account = client.getAccountResponse(issuerDN, serial);
		assertEquals(0, account.getCode());
		assertEquals("testedi", account.getUserAccount());

		GetCertificatesInfoResponse certificates = client.getCertificatesInfoResponse("testedi");
		assertEquals(3, certificates.getCertInfos().length);
		assertEquals(GetCaInfoResponse.THIRD_PARTY, client.getCAInfoResponse(issuerDN).getType());
		assertEquals(GetCaInfoResponse.CONNECTED,
				client.getCAInfoResponse(server.getCaCertificate().getSubjectX500Principal().getName()).getType());

		client.validateCertificate(external);

		byte[] body = client.getCertificateResponse("testedi", "cipher", "current");
		X509Certificate current = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(body));
		assertEquals(external, current);

		IResponse reissued = client.reissueCertificateResponse("testedi", "signature",
				csr("CN=testedi, O=Clinic, C=NZ", keyPair()), signatureKeys.getPrivate());
		assertEquals(0, reissued.getCode());
		assertEquals(4, client.getCertificatesInfoResponse("testedi").getCertInfos().length);
		client.stop();
	}

	@Test
	void refusals() throws Exception {
		GraConnectionClient client = client(port);
		KeyPair keys = keyPair();

		// a request that fails validate() is not sent: this client's server does not exist
		GraConnectionClient nowhere = client(1);
		assertThrows(BadRequestException.class, () -> nowhere.getPendingCertificate("testedi", "", "TX1"));

		assertThrows(UserNotFoundException.class, () -> client.getUserInfoResponse("nobody"));
		assertThrows(NegativeAcknowledgementException.class, () -> client.issueCertificateResponse("other", "wrong",
				csr("CN=other", keys), csr("CN=other", keys)));
		assertThrows(CertificateNotFoundException.class, () -> client.getCertificateResponse("other", "cipher", "current"));
		X509Certificate expired = certificate("CN=External CA", "CN=other", keys,
				-2 * 86400000L, -86400000L, null);
		assertThrows(NegativeAcknowledgementException.class, () -> client.validateCertificate(expired));
		X509Certificate forged = certificate(server.getCaCertificate().getSubjectX500Principal().getName(), "CN=other", keys,
				-86400000L, 86400000L, null);
		assertThrows(CertificateException.class, () -> client.validateCertificate(forged));
		client.stop();
	}

	@Test
	void connectionOverHttpsWithClientKey() throws Exception {
		KeyPair serverKeys = keyPair(), clientKeys = keyPair();
		X509Certificate serverCertificate = certificate("CN=127.0.0.1", "CN=127.0.0.1", serverKeys, -86400000L,
				86400000L, "127.0.0.1");
		X509Certificate clientCertificate = certificate("CN=raedi", "CN=raedi", clientKeys, -86400000L,
				86400000L, null);
		File serverStore = store("server", serverKeys, serverCertificate, null);
		File clientStore = store("client", clientKeys, clientCertificate, null);
		File trustStore = store("trust", null, null, serverCertificate);
		File serverTrust = store("servertrust", null, null, clientCertificate);

		SSLContext context = SSLContext.getInstance("TLS");
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(load(serverStore), "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(load(serverTrust));
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context) {
			public void configure(HttpsParameters parameters) {
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				ssl.setNeedClientAuth(true);
				parameters.setSSLParameters(ssl);
			}
		});
		https.createContext("/gra/", server);
		https.start();
		try {
			GraConnectionClient client = new GraConnectionClient();
			client.setUrl("https://127.0.0.1:" + https.getAddress().getPort());
			client.setGraContextName("gra");
			client.setKeystoreFilename(clientStore.getPath());
			client.setKeystorePassphrase("secret");
			client.setTrustStoreFilename(trustStore.getPath());
			client.setTrustStorePassphrase("secret");
			assertEquals(clientKeys.getPrivate(), client.getPrivateKey());
			assertEquals(0, client.getUserInfoResponse("raedi").getCode());
			client.stop();

			GraConnectionClient withoutKey = new GraConnectionClient();
			withoutKey.setUrl("https://127.0.0.1:" + https.getAddress().getPort());
			withoutKey.setGraContextName("gra");
			withoutKey.setTrustStoreFilename(trustStore.getPath());
			withoutKey.setTrustStorePassphrase("secret");
			assertThrows(GraServerRequestException.class, () -> withoutKey.getUserInfoResponse("raedi"));
			withoutKey.stop();
		} finally {
			https.stop(0);
		}
	}

	static File store(String name, KeyPair keys, X509Certificate certificate, X509Certificate trusted) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		if (keys != null)
			store.setKeyEntry(name, keys.getPrivate(), "secret".toCharArray(), new X509Certificate[] { certificate });
		if (trusted != null)
			store.setCertificateEntry(name, trusted);
		File file = File.createTempFile(name, ".p12");
		file.deleteOnExit();
		OutputStream out = new FileOutputStream(file);
		store.store(out, "secret".toCharArray());
		out.close();
		return file;
	}

	static KeyStore load(File file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(file);
		store.load(in, "secret".toCharArray());
		in.close();
		return store;
	}

	/** A certificate of the keys, signed by them, valid from now + from to now + to (in ms). */
	static X509Certificate certificate(String issuer, String subject, KeyPair keys, long from, long to, String ipAddress)
			throws Exception {
		X509V3CertificateGenerator generator = TestCertificates.generator(issuer, subject, keys, from, to);
		if (ipAddress != null)
			generator.addExtension(X509Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.iPAddress, ipAddress)));
		return generator.generate(keys.getPrivate(), "BC");
	}
}
