package nz.co.aldazo.hms2.connection.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.connection.global.response.MessagingCapability;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.server.GcsServer;

public class GcsConnectionTest {

	@TempDir
	Path home;

	private final GcsServer server = new GcsServer();

	/** Copies the profiles of the test home into a new HMS home and points HMS at it. */
	public static UserProfile alice(Path home) throws Exception {
		for (String name : new String[] { "system.profile", "alice.profile", "bob.profile", "carol.profile" }) {
			Files.copy(GcsConnectionTest.class.getResourceAsStream("/nz/co/aldazo/hms2/home/" + name), home.resolve(name));
		}
		System.setProperty("hms.home", home.toString());
		return SystemProfile.getUserProfileByName("alice");
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	@Test
	void aSessionTellsItsFilesLooksUpAndClosesWithItsStatus() throws Exception {
		UserProfile alice = alice(home);
		SystemProfile.setProfileSetting(ConnectionClient.GCS_URL, "http://127.0.0.1:" + server.start(0) + "/gcs");
		server.bind("mailbox", "lab", "bob.edi");
		alice.getMessaging().setSessionID("S1");
		ConnectionClient client = new ConnectionClient();
		client.setUserProfile(alice);
		client.openConnection();
		client.sendConnectedNotification(alice, "S1");

		MessageProxy proxy = new MessageProxy();
		proxy.setFilename("result.hl7");
		proxy.setSender("alice.edi");
		proxy.setRecipient("bob.edi");
		client.sendFileSentNotification(alice, proxy);
		assertEquals("bob.edi", client.sendMailboxLookupRequest(alice, "lab"));
		assertNull(client.sendMailboxLookupRequest(alice, "pharmacy"));
		server.addCapability(MessagingCapability.makeJMSInstance("bob.edi", "LAB", null));
		assertEquals(MessagingConstant.MessagingType.JMS, client.sendMessagingCapabilityLookupRequest(alice, proxy).getMessagingInterface());
		proxy.setRecipient("carol.edi");
		assertThrows(LDAPLookupException.class, () -> client.sendMessagingCapabilityLookupRequest(alice, proxy));
		proxy.setRecipient("bob.edi");

		server.addNotActivatedCertificate("alice.edi", "7");
		assertThrows(ConnectionException.class, () -> client.checkAndActivateCertificates(alice));
		client.sendActivateCertificateNotification(alice, "signature", "CN=HMS CA", "7");
		assertTrue(client.checkAndActivateCertificates(alice));

		ConnectionResultDetailData detail = new ConnectionResultDetailData();
		detail.setJmsSentCount(1);
		client.sendDisconnectedNotification(alice, ConnectionStatusType.CONVERSATION_COMPLETE, detail);
		GcsServer.Session session = server.getClosedSessions().get(0);
		assertEquals("Conversation complete", session.getStatus());
		assertEquals("1", session.closed.get("connectionResultDetailData.jmsSentCount"));
		assertEquals("result.hl7", session.files.get(0).get("messageSentData.filename"));

		ConnectionException closed = assertThrows(ConnectionException.class, () -> client.sendFileSentNotification(alice, proxy));
		assertTrue(closed.getMessage().contains("not connected"), closed.getMessage());
		server.stop();
		assertThrows(ConnectionException.class, () -> client.sendConnectedNotification(alice, "S2"));
	}
}
