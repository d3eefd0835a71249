package nz.co.aldazo.hms2.connection.global;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.HmsTransportResponse;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.HttpMapper;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.server.HttpMessagingServer;

class HttpMessagingClientTest {

	@TempDir
	Path home;

	private HttpMessagingServer server;

	@AfterEach
	void stop() {
		server.stop();
	}

	/** Writes the signature key store of the user (passphrase "pass") and gives its certificate. */
	static X509Certificate signatureStore(UserProfile user) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		X509V3CertificateGenerator certificates = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=" + user.getName());
		certificates.setSerialNumber(BigInteger.ONE);
		certificates.setIssuerDN(name);
		certificates.setSubjectDN(name);
		certificates.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		certificates.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		certificates.setPublicKey(pair.getPublic());
		certificates.setSignatureAlgorithm("SHA256withRSA");
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificates.generate(pair.getPrivate()).getEncoded()));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		char[] passphrase = "pass".toCharArray();
		store.setKeyEntry("signature", pair.getPrivate(), passphrase, new Certificate[] { certificate });
		File file = FileUtils.getFixedPath(user.getName() + "/keys/signature.p12");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		store.store(out, passphrase);
		out.close();
		user.setPassphrase(passphrase);
		return certificate;
	}

	@Test
	void aMessageAndItsAcknowledgementTravelOverHttp() throws Exception {
		UserProfile alice = GcsConnectionTest.alice(home);
		UserProfile bob = SystemProfile.getUserProfileByName("bob");
		server = new HttpMessagingServer();
		String url = "http://127.0.0.1:" + server.start(0);
		server.addAccount("alice.edi", signatureStore(alice));
		server.addAccount("bob.edi", signatureStore(bob));
		SystemProfile.setProfileSetting(HttpMessagingClient.SMD_URL, url + "/smd");
		alice.getMessaging().setSessionID("S1");
		bob.getMessaging().setSessionID("S2");

		MessageProxy proxy = new MessageProxy();
		proxy.setSender("alice.edi");
		proxy.setRecipient("bob.edi");
		proxy.setApplicationType("LAB");
		proxy.setFilename("result.hl7");
		proxy.setCompressionEnabled(true);
		proxy.setContent("MSH|^~\\&|".getBytes("UTF-8"));
		HttpMessagingClient aliceClient = new HttpMessagingClient(alice);
		aliceClient.openConnection();
		aliceClient.sendMessage(HttpMapper.toHmsMessage(proxy));
		aliceClient.closeConnection();
		HmsMessage sent = server.getMailbox("bob.edi").get(0);
		assertEquals(proxy.getMessageID(), sent.getProperty("messageId"));
		assertEquals("true", sent.getProperty("compressed"));
		assertArrayEquals(proxy.getContent(), sent.getContent());

		HttpMessagingClient bobClient = new HttpMessagingClient(bob);
		bobClient.openConnection();
		AcknowledgementProxy nack = HttpMapper.toAcknowledgmentProxy(proxy, "cannot decrypt");
		HmsMessage ack = HttpMapper.toHmsMessage(nack);
		assertTrue(ack instanceof HmsTransportResponse, "acknowledgements go as transport responses, which GCS does not count");
		bobClient.sendMessage(ack);
		bobClient.closeConnection();
		HmsMessage back = server.getMailbox("alice.edi").get(0);
		assertEquals(proxy.getMessageID(), back.getProperty("responseTo"));
		assertEquals(String.valueOf(AcknowledgementProxy.NEGATIVE), back.getProperty("acknowledgementType"));
		assertEquals("cannot decrypt", new String(back.getContent(), "UTF-8"));

		server.addAccount("bob.edi", signatureStore(alice));
		assertThrows(HMSException.class, bobClient::openConnection);
		server.stop();
		assertThrows(ConnectionException.class, aliceClient::openConnection);
	}
}
