package nz.co.aldazo.hms2.client.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import au.gov.garvolia.pki.TestCertificates;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.ClientLauncher;
import nz.co.aldazo.hms2.server.GcsServer;
import nz.co.aldazo.hms2.server.GpsServer;

import net.zalnoren.gra.UserGroupConstants;
import net.zalnoren.gra.client.GraConnectionClient;
import net.zalnoren.gra.server.GraServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A run of the client as ClientLauncher starts it with -runnow, unattended and
 * without a window: it opens the connection service, migrates (nothing to
 * migrate), opens the messaging connection, processes and sends the outgoing
 * message, and closes the connection service with a complete conversation.
 * alice's certificates, of a CA the GRA holds as a third party, expire in 20
 * and 3 days: the run warns of the one and reports the other as an error.
 */
class ClientRunTest {

	private static TestHome home;

	private static StandardClient client;

	private static GpsServer gps;

	private static GraServer gra;

	@BeforeAll
	static void start() throws Exception {
		gps = new GpsServer();
		int gpsPort = gps.start(0);
		gra = new GraServer("gra");
		gra.addUser("alice", null, UserGroupConstants.END_USER);
		int graPort = gra.start(0);
		home = new TestHome("gps.url=http://127.0.0.1:" + gpsPort + "/gps\ngra.url=http://127.0.0.1:" + graPort + "\n", 90);
		home.write("alice/lab/process/result.txt", "MSH|^~\\&|LAB|alice|||20260101||ORU^R01|1|P|2.4");
		String thirdParty = "CN=Third Party CA, O=Other, C=NZ";
		TestCertificates signature = home.store("alice", "signature", thirdParty, 20);
		home.store("alice", "cipher", thirdParty, 3);
		GraConnectionClient graClient = new GraConnectionClient();
		graClient.setUrl("http://127.0.0.1:" + graPort);
		graClient.setGraContextName("gra");
		graClient.registerCertificate("alice", "signature", signature.keys.getPrivate(), signature.certificate);
		graClient.stop();
		ClientLauncher.main(new String[] { "-username", "alice", "-passphrase", new String(TestHome.PASSPHRASE), "-newprocess", "-runnow" });
		client = (StandardClient) SystemProfile.getApplication();
	}

	@AfterAll
	static void stop() throws Exception {
		client.stop();
		// the run-now switch of this start must not run the clients started after it
		java.lang.reflect.Field runNow = ClientLauncher.class.getDeclaredField("runNow");
		runNow.setAccessible(true);
		runNow.set(null, false);
		gps.stop();
		gra.stop();
		home.stop();
	}

	@Test
	void runProcessesAndSendsTheMessagesAndClosesTheConnectionServiceComplete() throws Exception {
		for (int i = 0; i < 600 && home.gcs.getClosedSessions().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, home.gcs.getClosedSessions().size());
		GcsServer.Session session = home.gcs.getClosedSessions().get(0);
		assertEquals("alice.edi", session.mailbox);
		assertEquals("Conversation complete", session.getStatus());
		assertFalse(home.file("alice/lab/process/result.txt").exists());
		assertEquals(0, home.file("alice/send").list().length, "the processed message was sent");
	}

	@Test
	void runWarnsOfTheThirdPartyCertificatesThatExpireSoon() throws Exception {
		for (int i = 0; i < 600 && home.gcs.getClosedSessions().isEmpty(); i++) {
			Thread.sleep(100);
		}
		String events = new String(Files.readAllBytes(home.file("logs/event.log").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(events.contains("The certificate signature: 20 days"), events);
		assertFalse(events.contains("The certificate signature: 20 days;"), "a warning, not an error");
		assertTrue(events.contains("The certificate cipher: 3 days; the certificate expires soon; renew it now"), events);
	}

}
