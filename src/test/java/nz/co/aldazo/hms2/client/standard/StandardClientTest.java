package nz.co.aldazo.hms2.client.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.ClientLauncher;
import nz.co.aldazo.hms2.server.GcsServer;
import nz.co.aldazo.hms2.server.GpsServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client as ClientLauncher starts it, unattended and without a window:
 * the user named on the command line is logged on with the passphrase of its
 * keys, the client waits for the next start time of its schedule, and its
 * batch operations take a message of one profile through processing, the
 * messaging server and deprocessing to the other. The window's connection
 * timer reads hours:minutes:seconds.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StandardClientTest {

	private static TestHome home;

	private static StandardClient client;

	private static int ipcPort;

	private static final GpsServer gps = new GpsServer();

	@BeforeAll
	static void start() throws Exception {
		home = new TestHome("gps.url=http://127.0.0.1:" + gps.start(0) + "/gps\n", 0);
		home.keys("alice", 0);
		ipcPort = freePort();
		SystemProfile.setProfileSetting("ipc.port", String.valueOf(ipcPort));
		SystemProfile.store();
		ClientLauncher.main(new String[] { "-username", "alice", "-passphrase", new String(TestHome.PASSPHRASE) });
		client = (StandardClient) SystemProfile.getApplication();
	}

	@AfterAll
	static void stop() {
		client.stop();
		gps.stop();
		home.stop();
	}

	private static int freePort() throws Exception {
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	@Order(1)
	void startedClientLogsOnTheUserWithItsPassphraseAndWaitsForItsSchedule() throws Exception {
		assertEquals(Client.State.STARTED, client.getState());
		assertEquals(Client.Mode.UNATTENDED, client.getMode());
		assertTrue(SystemProfile.getUserProfileByName("alice").isActive());
		assertFalse(SystemProfile.getUserProfileByName("bob").isActive(), "bob gave no passphrase");
		assertFalse(SystemProfile.getUserProfileByName("bob").getGRAKeyManager().isValidSignaturePassphrase("wrong".toCharArray()));
		long next = client.scheduler.getNextStartTime();
		assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 8L * 24 * 60 * 60 * 1000);
	}

	@Test
	@Order(3)
	void secondStartHandsItsLogonToTheRunningClient() throws Exception {
		assertFalse(SystemProfile.getUserProfileByName("carol").isActive());
		Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Dhms.home=" + home.dir.getAbsolutePath(), "-Dhms.ui.disabled=true", ClientLauncher.class.getName(), "-username", "carol",
			"-passphrase", new String(TestHome.PASSPHRASE)).inheritIO().start();
		assertTrue(second.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
		for (int i = 0; i < 300 && !SystemProfile.getUserProfileByName("carol").isActive(); i++) {
			Thread.sleep(100);
		}
		assertTrue(SystemProfile.getUserProfileByName("carol").isActive(), "the running client logged carol on");
		// and runs once: one closed connection-service session for each of alice, bob and carol (carol's refused
		// messaging connection may be waited for until the connection timeout, 60 s, when its failure comes first)
		for (int i = 0; i < 1500 && home.gcs.getClosedSessions().size() < 3; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(3000);
		assertEquals(3, home.gcs.getClosedSessions().size());
		for (GcsServer.Session session : home.gcs.getClosedSessions()) {
			assertEquals(session.mailbox.equals("carol.edi") ? "Connect failed" : "Conversation complete", session.getStatus(), "carol is no broker user");
		}
	}

	@Test
	@Order(2)
	void batchOperationsProcessSendReceiveAndDeprocessAMessage() throws Exception {
		UserProfile alice = SystemProfile.getUserProfileByName("alice");
		UserProfile bob = SystemProfile.getUserProfileByName("bob");
		bob.setPassphrase(TestHome.PASSPHRASE);
		bob.setActive(true);
		IConnectionManager connections = client.getConnectionManager();
		for (UserProfile profile : new UserProfile[] { alice, bob }) {
			connections.openGcsConnection(profile);
			connections.openMessagingConnection(profile);
		}
		home.write("alice/lab/process/result.txt", "MSH|^~\\&|LAB|alice|||20260101||ORU^R01|1|P|2.4");
		String content = "MSH|^~\\&|LAB|alice|||20260101||ORU^R01|1|P|2.4";
		assertTrue(client.performBatchOperation(Client.Operation.PROCESS_BATCH_MESSAGES));
		assertFalse(home.file("alice/lab/process/result.txt").exists());
		assertEquals(1, home.file("alice/send").listFiles().length);
		assertTrue(client.performBatchOperation(Client.Operation.SEND_BATCH_MESSAGES));
		assertEquals(0, home.file("alice/send").listFiles().length);
		assertTrue(client.performBatchOperation(Client.Operation.RECEIVE_BATCH_MESSAGES));
		assertTrue(client.performBatchOperation(Client.Operation.DEPROCESS_BATCH_MESSAGES));

		File deprocessed = home.file("bob/lab/deprocess/result.txt");
		assertEquals(content, new String(Files.readAllBytes(deprocessed.toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	void aTooLongMailboxPasswordIsNotWrittenToTheErrorLog() throws Exception {
		UserProfile dave = new UserProfile("dave", home.file("dave.profile"));
		dave.setProfileSetting("mailbox", "dave.edi");
		dave.setProfileSetting("messaging.url", "smqp://127.0.0.1:1/");
		dave.setProfileSetting("messaging.username", "dave.edi");
		String password = "d-secret".repeat(40);
		dave.setProfileSetting("messaging.password", password);
		java.lang.reflect.Method validate = StandardClient.class.getDeclaredMethod("validateProfileSettings", UserProfile[].class);
		validate.setAccessible(true);
		assertEquals(false, validate.invoke(client, (Object) new UserProfile[] { dave }));
		String errors = new String(Files.readAllBytes(home.file("logs/error.log").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(errors.contains("dave: the mailbox password is too long"), errors);
		assertFalse(errors.contains("d-secret"), errors);
	}

	@Test
	void windowTimerReadsHoursMinutesAndSeconds() throws Exception {
		Class<?> timer = Class.forName(StandardClientUI.class.getName() + "$ClientUI$Timer");
		java.lang.reflect.Constructor<?> create = timer.getDeclaredConstructor(StandardClientUI.ClientUI.class, javax.swing.JLabel.class);
		create.setAccessible(true);
		Object connected = create.newInstance(null, null);
		java.lang.reflect.Field start = timer.getDeclaredField("startTime");
		start.setAccessible(true);
		start.set(connected, System.currentTimeMillis() - 3605500);
		java.lang.reflect.Method format = timer.getDeclaredMethod("formatElapsed");
		format.setAccessible(true);
		assertEquals("1:00:05", format.invoke(connected));
	}

}
