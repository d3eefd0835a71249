package nz.co.zalnoren.hmsonline.startup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Properties;

import nz.co.aldazo.hms2.server.GcsServer;
import nz.co.aldazo.hms2.server.MessagingBroker;
import nz.co.zalnoren.hmsonline.stub.HealthPacServer;
import nz.co.zalnoren.hmsonline.stub.QuantumFormsServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Starts HMS Online once per test JVM through its launcher, on a free port of 127.0.0.1, from a copy of
 * the shipped HMS Online base and the test HMS home.
 */
public final class TestServer {

	private static int port;

	private static int securePort;

	private static File base;

	private static File hmsHome;

	private static File formsFolder;

	private TestServer() {
	}

	public static synchronized int start() throws Exception {
		if (port == 0) {
			File work = Files.createTempDirectory("hmsonline").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(work)));
			base = new File(work, "hmsonline");
			hmsHome = new File(work, "hms");
			FileUtils.copyDirectory(new File(TestServer.class.getResource("/hmsonline/conf/online.profile").toURI())
					.getParentFile().getParentFile(), base);
			FileUtils.copyDirectory(new File(TestServer.class.getResource("/nz/co/zalnoren/hmsonline/hmshome").toURI()),
					hmsHome);
			addUserWithBrokenSignatureKey();
			String gcsUrl = startConnectionService();
			int brokerPort = new MessagingBroker("alice.test:m-secret").announceCounts().start(0);
			for (File profile : hmsHome.listFiles()) {
				if (profile.getName().endsWith(".profile")) {
					String text = FileUtils.readFileToString(profile, StandardCharsets.ISO_8859_1);
					text = text.replace("${hms.home}", hmsHome.getAbsolutePath().replace('\\', '/'));
					text = text.replace("${gcs.url}", gcsUrl);
					text = text.replace("${broker.port}", String.valueOf(brokerPort));
					FileUtils.writeStringToFile(profile, text, StandardCharsets.ISO_8859_1);
				}
			}
			int freePort = freePort();
			securePort = freePort();
			File profile = new File(base, "conf/online.profile");
			Properties settings = new Properties();
			InputStream in = new FileInputStream(profile);
			settings.load(in);
			in.close();
			settings.setProperty("server.port", String.valueOf(freePort));
			// HTTPS with alice's GRA signature key
			settings.setProperty("server.secure.port", String.valueOf(securePort));
			settings.setProperty("fileServer.secure.keyStoreUser", "alice.test");
			settings.setProperty("fileServer.secure.keyStorePass", "secret123");
			OutputStream out = new FileOutputStream(profile);
			settings.store(out, null);
			out.close();
			FileUtils.copyDirectory(new File(TestServer.class.getResource("/nz/co/zalnoren/hmsonline/forms").toURI()),
					new File(base, "forms"));
			// the forms server the Submission Gateway relays to
			formsFolder = new File(work, "forms");
			int formsPort = new QuantumFormsServer(formsFolder).start(0);
			// HealthPAC over HTTPS: its key and HMS Online's client key, each trusting the other's certificate
			File hpac = new File(work, "hpac");
			hpac.mkdirs();
			for (String[] party : new String[][] { { "healthpac", "server" }, { "hmsonline", "client" } }) {
				keytool(hpac, "-genkeypair", "-alias", party[0], "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
						"-dname", "CN=" + party[0], "-keystore", party[1] + ".jks", "-storetype", "JKS", "-storepass", "changeit",
						"-keypass", "changeit");
				keytool(hpac, "-exportcert", "-alias", party[0], "-keystore", party[1] + ".jks", "-storepass", "changeit",
						"-file", party[0] + ".cer");
				keytool(hpac, "-importcert", "-noprompt", "-alias", party[0], "-file", party[0] + ".cer",
						"-keystore", ("server".equals(party[1]) ? "client" : "server") + "-trust.jks", "-storetype", "JKS",
						"-storepass", "changeit");
			}
			HealthPacServer healthPac = new HealthPacServer(0, new File(hpac, "server.jks").getPath(), "changeit",
					new File(hpac, "server-trust.jks").getPath(), "changeit");
			healthPac.start();
			String hpacPath = hpac.getAbsolutePath().replace('\\', '/');
			File quantum = new File(base, "conf/quantum.properties");
			FileUtils.writeStringToFile(quantum, FileUtils.readFileToString(quantum, StandardCharsets.ISO_8859_1)
					.replace("forms.server.baseURL=http://127.0.0.1:5088/", "forms.server.baseURL=http://127.0.0.1:" + formsPort + "/")
					.replace("hpac.port=5443", "hpac.port=" + healthPac.getPort())
					+ "\nforms.requestpath.FORMS.1.0.referral=/quantum/referral\nforms.requirevalidation.FORMS.1.0.referral=true\n"
					+ "hpac.keystore.file=" + hpacPath + "/client.jks\nhpac.keystore.pass=changeit\n"
					+ "hpac.truststore.file=" + hpacPath + "/client-trust.jks\nhpac.truststore.pass=changeit\n",
					StandardCharsets.ISO_8859_1);
			HmsOnlineLauncher.start(base.getPath(), hmsHome.getPath());
			port = freePort;
		}
		// other tests point hms.home elsewhere meanwhile
		System.setProperty("hms.home", hmsHome.getAbsolutePath());
		return port;
	}

	/**
	 * carol.test (passphrase secret123): her signature key store holds alice's certificate with a key of its own, so
	 * what she signs does not verify.
	 */
	private static void addUserWithBrokenSignatureKey() throws Exception {
		File keys = new File(hmsHome, "carol/keys");
		keys.mkdirs();
		new File(hmsHome, "carol/send").mkdirs();
		FileUtils.copyFile(new File(hmsHome, "alice/keys/cipher.p12"), new File(keys, "cipher.p12"));
		char[] passphrase = "secret123".toCharArray();
		KeyStore alice = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(new File(hmsHome, "alice/keys/signature.p12"));
		alice.load(in, passphrase);
		in.close();
		KeyStore carol = KeyStore.getInstance("PKCS12");
		carol.load(null, null);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		carol.setKeyEntry("carol", generator.generateKeyPair().getPrivate(), passphrase,
				alice.getCertificateChain(alice.aliases().nextElement()));
		OutputStream out = new FileOutputStream(new File(keys, "signature.p12"));
		carol.store(out, passphrase);
		out.close();
		FileUtils.writeStringToFile(new File(hmsHome, "carol.profile"), "mailbox=carol.test\nkeyandcertificatemanager.passphrase=secret123\n"
				+ "gra.keys.directory=${hms.home}/carol/keys\ndirectory.send=${hms.home}/carol/send\n", StandardCharsets.ISO_8859_1);
		File system = new File(hmsHome, "system.profile");
		FileUtils.writeStringToFile(system, FileUtils.readFileToString(system, StandardCharsets.ISO_8859_1)
				.replace("userprofiles=alice", "userprofiles=alice,carol"), StandardCharsets.ISO_8859_1);
	}

	/**
	 * The connection service (GCS stand-in) the endpoint asks for aliases: the test mailboxes are their own
	 * aliases, also as "&lt;mailbox&gt;^HLKEDI".
	 */
	private static String startConnectionService() throws Exception {
		GcsServer gcs = new GcsServer();
		for (String mailbox : new String[] { "alice.test", "bob.test" }) {
			gcs.bind("alias", mailbox, mailbox);
			gcs.bind("alias", mailbox + "^HLKEDI", mailbox);
		}
		return "http://127.0.0.1:" + gcs.start(0) + "/gcs";
	}

	private static void keytool(File directory, String... arguments) throws Exception {
		String[] command = new String[arguments.length + 1];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IllegalStateException("keytool failed: " + output);
		}
	}

	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/** @return the HTTPS port of the launched server. */
	public static int getSecurePort() throws Exception {
		start();
		return securePort;
	}

	/** @return the folder where the forms server stand-in stores the forms it receives. */
	public static File getFormsFolder() throws Exception {
		start();
		return formsFolder;
	}

	public static File getHmsHome() {
		return hmsHome;
	}

	public static String url(String path) throws Exception {
		return "http://127.0.0.1:" + start() + path;
	}

	/** @return the status code and the body of a GET. */
	public static String[] get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		return new String[] { String.valueOf(status), body };
	}

	/** @return the status code and the body of a POST of a SOAP message. */
	public static String[] postSoap(String path, String soapAction, String envelope) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		if (soapAction != null) {
			connection.setRequestProperty("SOAPAction", soapAction);
		}
		connection.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		return new String[] { String.valueOf(status), body };
	}
}
