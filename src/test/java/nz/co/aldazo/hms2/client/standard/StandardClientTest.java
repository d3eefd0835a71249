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

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client as ClientLauncher starts it, unattended and without a window:
 * the user named on the command line is logged on with the passphrase of its
 * keys, and the client waits for the next start time of its schedule.
 */
class StandardClientTest {

	private static final char[] PASSPHRASE = "alice-secret".toCharArray();

	private static File home;

	private static String previousHome;

	private static StandardClient client;


	@BeforeAll
	static void start() throws Exception {
		home = Files.createTempDirectory("clienthome").toFile();
		previousHome = System.getProperty("hms.home");
		System.setProperty("hms.home", home.getAbsolutePath());
		System.setProperty("hms.ui.disabled", "true");
		write(new File(home, "system.profile"), "userprofiles=alice,bob\nproduct.version=1.0\n"
			+ "application=nz.co.aldazo.hms2.client.standard.StandardClient\nrun.mode=UNATTENDED\n"
			+ "log.event.path=logs/event.log\nlog.error.path=logs/error.log\nlog.debug.path=logs/debug.log\nupdate.enabled=false\n"
			+ "restricted.files=*.exe,*.bat\n");
		String messaging = "messaging.url=smqp://127.0.0.1:1/timeout=1000\nmessaging.contextfactory=com.swiftmq.jndi.InitialContextFactoryImpl\n"
			+ "messaging.connectionfactory=ConnectionFactory\n";
		write(new File(home, "bob.profile"), "mailbox=bob.edi\n" + messaging + "messaging.username=bob.edi\nmessaging.password=b-secret\n"
			+ "messagespecs=LAB\nmessagespec.LAB.applicationtype=LAB\nmessagespec.LAB.recipient=alice.edi\n"
			+ "messagespec.LAB.processdirectory=bob/lab/process\nmessagespec.LAB.processerrordirectory=bob/lab/processerror\n"
			+ "messagespec.LAB.deprocessdirectory=bob/lab/deprocess\nmessagespec.LAB.deprocesserrordirectory=bob/lab/deprocesserror\n"
			+ "messagespec.LAB.compressionenabled=true\nmessagespec.LAB.encryptionenabled=false\n");
		writeKeys("bob");
		write(new File(home, "alice.profile"), "mailbox=alice.edi\n" + messaging + "messaging.username=alice.edi\n"
			+ "messaging.password=a-secret\nmessagespecs=LAB\nmessagespec.LAB.applicationtype=LAB\nmessagespec.LAB.recipient=bob.edi\n"
			+ "messagespec.LAB.processdirectory=alice/lab/process\nmessagespec.LAB.processerrordirectory=alice/lab/processerror\n"
			+ "messagespec.LAB.deprocessdirectory=alice/lab/deprocess\nmessagespec.LAB.deprocesserrordirectory=alice/lab/deprocesserror\n"
			+ "messagespec.LAB.compressionenabled=true\nmessagespec.LAB.encryptionenabled=false\n");
		writeKeys("alice");
		ClientLauncher.main(new String[] { "-username", "alice", "-passphrase", new String(PASSPHRASE), "-newprocess" });
		client = (StandardClient) SystemProfile.getApplication();
	}

	@AfterAll
	static void stop() {
		client.stop();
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
	void startedClientLogsOnTheUserWithItsPassphraseAndWaitsForItsSchedule() throws Exception {
		assertEquals(Client.State.STARTED, client.getState());
		assertEquals(Client.Mode.UNATTENDED, client.getMode());
		assertTrue(SystemProfile.getUserProfileByName("alice").isActive());
		assertFalse(SystemProfile.getUserProfileByName("bob").isActive(), "bob gave no passphrase");
		assertFalse(SystemProfile.getUserProfileByName("bob").getGRAKeyManager().isValidSignaturePassphrase("wrong".toCharArray()));
		long next = client.scheduler.getNextStartTime();
		assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 8L * 24 * 60 * 60 * 1000);
	}

}
