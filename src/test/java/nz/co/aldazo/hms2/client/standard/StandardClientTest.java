package nz.co.aldazo.hms2.client.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.ClientLauncher;
import nz.co.aldazo.hms2.server.GcsServer;
import nz.co.aldazo.hms2.server.MessagingBroker;

import org.bouncycastle.x509.X509V3CertificateGenerator;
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
 * messaging server and deprocessing to the other.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StandardClientTest {

	private static final char[] PASSPHRASE = "alice-secret".toCharArray();

	private static File home;

	private static String previousHome;

	private static StandardClient client;

	private static GcsServer gcs;

	private static MessagingBroker broker;


	@BeforeAll
	static void start() throws Exception {
		home = Files.createTempDirectory("clienthome").toFile();
		previousHome = System.getProperty("hms.home");
		System.setProperty("hms.home", home.getAbsolutePath());
		System.setProperty("hms.ui.disabled", "true");
		gcs = new GcsServer();
		int gcsPort = gcs.start(0);
		broker = new MessagingBroker("alice.edi:a-secret", "bob.edi:b-secret");
		int brokerPort = broker.start(0);
		write(new File(home, "system.profile"), "userprofiles=alice,bob\nproduct.version=1.0\ngcs.url=http://127.0.0.1:" + gcsPort + "/gcs\n"
			+ "application=nz.co.aldazo.hms2.client.standard.StandardClient\nrun.mode=UNATTENDED\n"
			+ "log.event.path=logs/event.log\nlog.error.path=logs/error.log\nlog.debug.path=logs/debug.log\nupdate.enabled=false\n"
			+ "restricted.files=*.exe,*.bat\n");
		String messaging = "messaging.url=smqp://127.0.0.1:" + brokerPort + "/timeout=10000\nmessaging.contextfactory=com.swiftmq.jndi.InitialContextFactoryImpl\n"
			+ "messaging.connectionfactory=ConnectionFactory\n";
		write(new File(home, "bob.profile"), "mailbox=bob.edi\n" + messaging + "messaging.username=bob.edi\nmessaging.password=b-secret\n"
			+ "messagespecs=LAB\nmessagespec.LAB.applicationtype=LAB\nmessagespec.LAB.recipient=alice.edi\n"
			+ "messagespec.LAB.processdirectory=bob/lab/process\nmessagespec.LAB.processerrordirectory=bob/lab/processerror\n"
			+ "messagespec.LAB.deprocessdirectory=bob/lab/deprocess\nmessagespec.LAB.acknowledgementdirectory=bob/lab/ack\nmessagespec.LAB.acknowledgementerrordirectory=bob/lab/deprocesserror\nmessagespec.LAB.deprocesserrordirectory=bob/lab/deprocesserror\n"
			+ "messagespec.LAB.compressionenabled=true\nmessagespec.LAB.encryptionenabled=false\n");
		writeKeys("bob");
		for (String name : new String[] { "alice", "bob" }) {
			for (String folder : new String[] { "send", "senderror", "httpsend", "httpsenderror", "receive", "receiveerror",
				"receivepending", "lab/process", "lab/processerror", "lab/deprocess", "lab/deprocesserror", "lab/ack" }) {
				new File(home, name + "/" + folder).mkdirs();
			}
		}
		write(new File(home, "alice.profile"), "mailbox=alice.edi\n" + messaging + "messaging.username=alice.edi\n"
			+ "messaging.password=a-secret\nmessagespecs=LAB\nmessagespec.LAB.applicationtype=LAB\nmessagespec.LAB.recipient=bob.edi\n"
			+ "messagespec.LAB.processdirectory=alice/lab/process\nmessagespec.LAB.processerrordirectory=alice/lab/processerror\n"
			+ "messagespec.LAB.deprocessdirectory=alice/lab/deprocess\nmessagespec.LAB.acknowledgementdirectory=alice/lab/ack\nmessagespec.LAB.acknowledgementerrordirectory=alice/lab/deprocesserror\nmessagespec.LAB.deprocesserrordirectory=alice/lab/deprocesserror\n"
			+ "messagespec.LAB.compressionenabled=true\nmessagespec.LAB.encryptionenabled=false\n");
		writeKeys("alice");
		ClientLauncher.main(new String[] { "-username", "alice", "-passphrase", new String(PASSPHRASE), "-newprocess" });
		client = (StandardClient) SystemProfile.getApplication();
	}

	@AfterAll
	static void stop() {
		client.stop();
		gcs.stop();
		try {
			broker.stop();
		} catch (Exception e) {
			// stopped with the client
		}
		if (previousHome == null) {
			System.clearProperty("hms.home");
		} else {
			System.setProperty("hms.home", previousHome);
		}
		System.clearProperty("hms.ui.disabled");
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void writeKeys(String name) throws Exception {
		writeStore(new File(home, name + "/keys/signature.p12"), "signature", name);
		writeStore(new File(home, name + "/keys/cipher.p12"), "cipher", name);
	}

	private static void writeStore(File file, String alias, String name) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		X509V3CertificateGenerator certificates = new X509V3CertificateGenerator();
		X500Principal principal = new X500Principal("CN=" + name + ".edi");
		certificates.setSerialNumber(BigInteger.ONE);
		certificates.setIssuerDN(principal);
		certificates.setSubjectDN(principal);
		certificates.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		certificates.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		certificates.setPublicKey(pair.getPublic());
		certificates.setSignatureAlgorithm("SHA256withRSA");
		X509Certificate certificate = certificates.generate(pair.getPrivate());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(alias, pair.getPrivate(), PASSPHRASE, new Certificate[] { certificate });
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		store.store(out, PASSPHRASE);
		out.close();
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
	@Order(2)
	void batchOperationsProcessSendReceiveAndDeprocessAMessage() throws Exception {
		UserProfile alice = SystemProfile.getUserProfileByName("alice");
		UserProfile bob = SystemProfile.getUserProfileByName("bob");
		bob.setPassphrase(PASSPHRASE);
		bob.setActive(true);
		IConnectionManager connections = client.getConnectionManager();
		for (UserProfile profile : new UserProfile[] { alice, bob }) {
			connections.openGcsConnection(profile);
			connections.openMessagingConnection(profile);
		}
		write(new File(home, "alice/lab/process/result.txt"), "MSH|^~\\&|LAB|alice|||20260101||ORU^R01|1|P|2.4");
		String content = "MSH|^~\\&|LAB|alice|||20260101||ORU^R01|1|P|2.4";
		assertTrue(client.performBatchOperation(Client.Operation.PROCESS_BATCH_MESSAGES));
		assertFalse(new File(home, "alice/lab/process/result.txt").exists());
		assertEquals(1, new File(home, "alice/send").listFiles().length);
		assertTrue(client.performBatchOperation(Client.Operation.SEND_BATCH_MESSAGES));
		assertEquals(0, new File(home, "alice/send").listFiles().length);
		assertTrue(client.performBatchOperation(Client.Operation.RECEIVE_BATCH_MESSAGES));
		assertTrue(client.performBatchOperation(Client.Operation.DEPROCESS_BATCH_MESSAGES));

		File deprocessed = new File(home, "bob/lab/deprocess/result.txt");
		assertEquals(content, new String(Files.readAllBytes(deprocessed.toPath()), StandardCharsets.ISO_8859_1));
	}

}
