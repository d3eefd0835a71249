package nz.co.aldazo.hms2.connection.global;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import au.gov.garvolia.pki.TestCertificates;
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
		char[] passphrase = "pass".toCharArray();
		X509Certificate certificate = TestCertificates.keyStore(FileUtils.getFixedPath(user.getName() + "/keys/signature.p12"), "signature",
				passphrase, "CN=" + user.getName(), "CN=" + user.getName(), 0).certificate;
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
