package nz.co.aldazo.hms2.client.standard;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jms.Connection;
import javax.jms.Session;

import au.gov.garvolia.pki.TestCertificates;

import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.server.GcsServer;
import nz.co.aldazo.hms2.server.MessagingBroker;
import nz.co.aldazo.hms2.startup.Launcher;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * The HMS home of the client tests, with the connection service and the
 * messaging broker: alice and bob send LAB messages to each other, carol has
 * a mailbox only; bob and carol have key stores.
 */
public class TestHome {

	public static final char[] PASSPHRASE = "alice-secret".toCharArray();

	public final File dir;

	final String previousHome = System.getProperty("hms.home");

	final GcsServer gcs = new GcsServer();

	final MessagingBroker broker = new MessagingBroker("alice.edi:a-secret", "bob.edi:b-secret");

	private final int brokerPort;

	/** The system profile names no product version and has the settings after gcs.url; the certificates of bob and carol are valid for the days (and an hour). */
	public TestHome(String settings, int days) throws Exception {
		dir = Files.createTempDirectory("clienthome").toFile();
		System.setProperty("hms.home", dir.getAbsolutePath());
		System.setProperty("hms.ui.disabled", "true");
		int gcsPort = gcs.start(0);
		brokerPort = broker.start(0);
		write("system.profile", "userprofiles=alice,bob,carol\ngcs.url=http://127.0.0.1:" + gcsPort + "/gcs\n" + settings
			+ "application=nz.co.aldazo.hms2.client.standard.StandardClient\nrun.mode=UNATTENDED\n"
			+ "log.event.path=logs/event.log\nlog.error.path=logs/error.log\nlog.debug.path=logs/debug.log\n"
			+ "client.restricted.files=*.exe,*.bat\n");
		String messaging = "messaging.url=smqp://127.0.0.1:" + brokerPort + "/timeout=10000\nmessaging.contextfactory=com.swiftmq.jndi.InitialContextFactoryImpl\n"
			+ "messaging.connectionfactory=ConnectionFactory\n";
		for (String name : new String[] { "alice", "bob" }) {
			String lab = "\nmessagespec.LAB.", folder = "=" + name + "/lab/";
			write(name + ".profile", "mailbox=" + name + ".edi\n" + messaging + "messaging.username=" + name + ".edi\nmessaging.password="
				+ name.charAt(0) + "-secret\nmessagespecs=LAB\nmessagespec.LAB.applicationtype=LAB" + lab + "recipient=" + (name.equals("bob") ? "alice" : "bob")
				+ ".edi" + lab + "processdirectory" + folder + "process" + lab + "processerrordirectory" + folder + "processerror"
				+ lab + "deprocessdirectory" + folder + "deprocess" + lab + "acknowledgementdirectory" + folder + "ack"
				+ lab + "acknowledgementerrordirectory" + folder + "deprocesserror" + lab + "deprocesserrordirectory" + folder + "deprocesserror"
				+ lab + "compressionenabled=true" + lab + "encryptionenabled=false\n");
			for (String path : new String[] { "send", "senderror", "httpsend", "httpsenderror", "receive", "receiveerror", "receivepending",
				"receivedownload", "receivedownloaderror", "receiveupload", "receiveuploaderror", "lab/process", "lab/processerror", "lab/deprocess",
				"lab/deprocesserror", "lab/ack" }) {
				file(name + "/" + path).mkdirs();
			}
		}
		write("carol.profile", "mailbox=carol.edi\n" + messaging + "messaging.username=carol.edi\nmessaging.password=c-secret\n");
		keys("bob", days);
		keys("carol", days);
	}

	File file(String path) {
		return new File(dir, path);
	}

	void write(String path, String text) throws Exception {
		file(path).getParentFile().mkdirs();
		Files.write(file(path).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The signature and cipher key stores of the user, certified by itself. */
	public void keys(String name, int days) throws Exception {
		store(name, "signature", "CN=" + name + ".edi", days);
		store(name, "cipher", "CN=" + name + ".edi", days);
	}

	TestCertificates store(String name, String alias, String issuer, int days) throws Exception {
		return TestCertificates.keyStore(file(name + "/keys/" + alias + ".p12"), alias, PASSPHRASE, issuer, "CN=" + name + ".edi", days);
	}

	/** Puts the message on the broker queue of its recipient (alice.edi or bob.edi), as that broker user. */
	public void queue(MessageProxy message) throws Exception {
		String user = message.getRecipient();
		Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + brokerPort).createConnection(user, user.charAt(0) + "-secret");
		Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
		session.createProducer(session.createQueue(user)).send(session.createObjectMessage(message));
		session.commit();
		connection.close();
	}

	/** Starts the user's client in a JVM of its own as HMS starts it, through the Launcher, with -runnow; its output goes to out.log. */
	public Process launch(String user) throws IOException {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dhms.home=" + dir, "-Dhms.ui.disabled=true", "-cp",
			System.getProperty("java.class.path"), Launcher.class.getName(), "-username", user, "-passphrase", new String(PASSPHRASE), "-runnow")
			.redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
	}

	public void stop() {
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
}
