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
import nz.co.aldazo.hms2.server.GpsServer;
import nz.co.aldazo.hms2.server.MessagingBroker;

import net.zalnoren.gra.UserGroupConstants;
import net.zalnoren.gra.client.GraConnectionClient;
import net.zalnoren.gra.server.GraServer;

import org.bouncycastle.x509.X509V3CertificateGenerator;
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

	private static final char[] PASSPHRASE = "alice-secret".toCharArray();

	private static File home;

	private static String previousHome;

	private static StandardClient client;

	private static GcsServer gcs;

	private static MessagingBroker broker;

	private static GpsServer gps;

	private static GraServer gra;

	@BeforeAll
	static void start() throws Exception {
		home = Files.createTempDirectory("clienthome").toFile();
		previousHome = System.getProperty("hms.home");
		System.setProperty("hms.home", home.getAbsolutePath());
		System.setProperty("hms.ui.disabled", "true");
		gcs = new GcsServer();
		int gcsPort = gcs.start(0);
		gps = new GpsServer();
		int gpsPort = gps.start(0);
		broker = new MessagingBroker("alice.edi:a-secret", "bob.edi:b-secret");
		int brokerPort = broker.start(0);
		gra = new GraServer("gra");
		gra.addUser("alice", null, UserGroupConstants.END_USER);
		int graPort = gra.start(0);
		write(new File(home, "system.profile"), "userprofiles=alice,bob,carol\nproduct.version=1.0\ngcs.url=http://127.0.0.1:" + gcsPort + "/gcs\ngps.url=http://127.0.0.1:" + gpsPort + "/gps\n"
			+ "gra.url=http://127.0.0.1:" + graPort + "\n"
			+ "application=nz.co.aldazo.hms2.client.standard.StandardClient\nrun.mode=UNATTENDED\n"
			+ "log.event.path=logs/event.log\nlog.error.path=logs/error.log\nlog.debug.path=logs/debug.log\n"
			+ "restricted.files=*.exe,*.bat\n");
		String messaging = "messaging.url=smqp://127.0.0.1:" + brokerPort + "/timeout=10000\nmessaging.contextfactory=com.swiftmq.jndi.InitialContextFactoryImpl\n"
			+ "messaging.connectionfactory=ConnectionFactory\n";
		write(new File(home, "bob.profile"), "mailbox=bob.edi\n" + messaging + "messaging.username=bob.edi\nmessaging.password=b-secret\n"
			+ "messagespecs=LAB\nmessagespec.LAB.applicationtype=LAB\nmessagespec.LAB.recipient=alice.edi\n"
			+ "messagespec.LAB.processdirectory=bob/lab/process\nmessagespec.LAB.processerrordirectory=bob/lab/processerror\n"
			+ "messagespec.LAB.deprocessdirectory=bob/lab/deprocess\nmessagespec.LAB.acknowledgementdirectory=bob/lab/ack\nmessagespec.LAB.acknowledgementerrordirectory=bob/lab/deprocesserror\nmessagespec.LAB.deprocesserrordirectory=bob/lab/deprocesserror\n"
			+ "messagespec.LAB.compressionenabled=true\nmessagespec.LAB.encryptionenabled=false\n");
		writeKeys("bob");
		writeKeys("carol");
		write(new File(home, "alice/lab/process/result.txt"), "MSH|^~\\&|LAB|alice|||20260101||ORU^R01|1|P|2.4");
		write(new File(home, "carol.profile"), "mailbox=carol.edi\n" + messaging + "messaging.username=carol.edi\nmessaging.password=c-secret\n");
		for (String name : new String[] { "alice", "bob" }) {
			for (String folder : new String[] { "send", "senderror", "httpsend", "httpsenderror", "receive", "receiveerror",
				"receivepending", "receivedownload", "receivedownloaderror", "receiveupload", "receiveuploaderror", "lab/process", "lab/processerror", "lab/deprocess", "lab/deprocesserror", "lab/ack" }) {
				new File(home, name + "/" + folder).mkdirs();
			}
		}
		write(new File(home, "alice.profile"), "mailbox=alice.edi\n" + messaging + "messaging.username=alice.edi\n"
			+ "messaging.password=a-secret\nmessagespecs=LAB\nmessagespec.LAB.applicationtype=LAB\nmessagespec.LAB.recipient=bob.edi\n"
			+ "messagespec.LAB.processdirectory=alice/lab/process\nmessagespec.LAB.processerrordirectory=alice/lab/processerror\n"
			+ "messagespec.LAB.deprocessdirectory=alice/lab/deprocess\nmessagespec.LAB.acknowledgementdirectory=alice/lab/ack\nmessagespec.LAB.acknowledgementerrordirectory=alice/lab/deprocesserror\nmessagespec.LAB.deprocesserrordirectory=alice/lab/deprocesserror\n"
			+ "messagespec.LAB.compressionenabled=true\nmessagespec.LAB.encryptionenabled=false\n");
		X500Principal thirdParty = new X500Principal("CN=Third Party CA, O=Other, C=NZ");
		KeyStore.PrivateKeyEntry signature = writeStore(new File(home, "alice/keys/signature.p12"), "signature", thirdParty, 20);
		writeStore(new File(home, "alice/keys/cipher.p12"), "cipher", thirdParty, 3);
		GraConnectionClient graClient = new GraConnectionClient();
		graClient.setUrl("http://127.0.0.1:" + graPort);
		graClient.setGraContextName("gra");
		graClient.registerCertificate("alice", "signature", signature.getPrivateKey(), (X509Certificate) signature.getCertificate());
		graClient.stop();
		ClientLauncher.main(new String[] { "-username", "alice", "-passphrase", new String(PASSPHRASE), "-newprocess", "-runnow" });
		client = (StandardClient) SystemProfile.getApplication();
	}

	@AfterAll
	static void stop() throws Exception {
		client.stop();
		// the run-now switch of this start must not run the clients started after it
		java.lang.reflect.Field runNow = ClientLauncher.class.getDeclaredField("runNow");
		runNow.setAccessible(true);
		runNow.set(null, false);
		gcs.stop();
		gps.stop();
		gra.stop();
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
		X500Principal principal = new X500Principal("CN=" + name + ".edi");
		writeStore(new File(home, name + "/keys/signature.p12"), "signature", principal, 90);
		writeStore(new File(home, name + "/keys/cipher.p12"), "cipher", principal, 90);
	}

	/** A key store of a new key and its certificate from the issuer, valid the days (and an hour). */
	private static KeyStore.PrivateKeyEntry writeStore(File file, String alias, X500Principal issuer, int days) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		X509V3CertificateGenerator certificates = new X509V3CertificateGenerator();
		certificates.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		certificates.setIssuerDN(issuer);
		certificates.setSubjectDN(new X500Principal("CN=" + file.getParentFile().getParentFile().getName() + ".edi"));
		certificates.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		certificates.setNotAfter(new Date(System.currentTimeMillis() + days * 24L * 3600000 + 3600000));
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
		return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { certificate });
	}

	@Test
	void runProcessesAndSendsTheMessagesAndClosesTheConnectionServiceComplete() throws Exception {
		for (int i = 0; i < 600 && gcs.getClosedSessions().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, gcs.getClosedSessions().size());
		GcsServer.Session session = gcs.getClosedSessions().get(0);
		assertEquals("alice.edi", session.mailbox);
		assertEquals("Conversation complete", session.getStatus());
		assertFalse(new File(home, "alice/lab/process/result.txt").exists());
		assertEquals(0, new File(home, "alice/send").list().length, "the processed message was sent");
	}

	@Test
	void runWarnsOfTheThirdPartyCertificatesThatExpireSoon() throws Exception {
		for (int i = 0; i < 600 && gcs.getClosedSessions().isEmpty(); i++) {
			Thread.sleep(100);
		}
		String events = new String(Files.readAllBytes(new File(home, "logs/event.log").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(events.contains("The certificate signature: 20 days"), events);
		assertFalse(events.contains("The certificate signature: 20 days;"), "a warning, not an error");
		assertTrue(events.contains("The certificate cipher: 3 days; the certificate expires soon; renew it now"), events);
	}

}
