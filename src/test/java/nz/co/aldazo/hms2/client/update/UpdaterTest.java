package nz.co.aldazo.hms2.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import au.gov.garvolia.pki.TestCertificates;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RootKey;

import net.zalnoren.gra.UserGroupConstants;
import net.zalnoren.gra.client.GraConnectionClient;
import net.zalnoren.gra.response.IssueCertificatesResponse;
import net.zalnoren.gra.server.GraServer;
import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.TestHome;
import nz.co.aldazo.hms2.client.update.command.CreateMessageSpecCommand;
import nz.co.aldazo.hms2.client.stub.UpdateDownloadServer;
import nz.co.aldazo.hms2.exception.UpdateException;
import nz.co.aldazo.hms2.largefile.FileTransferClientTest;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The updater as HMS Online's agent and the client's update processor use it:
 * an update message is handed to the UpdateManager, whose files come from the
 * local update site and are checked against the GRA certificate of the
 * updater's account before their command script runs; and as a client
 * started through the Launcher applies an update it received.
 */
class UpdaterTest {

	private static final char[] PASSPHRASE = "secret".toCharArray();

	private static File home;

	private static File site;

	private static GraServer gra;

	private static UpdateDownloadServer server;

	private static UserProfile updater;

	private static String previousHome;

	private static String graSettings;

	private static final List<UpdateEvent> finished = new ArrayList<UpdateEvent>();

	@BeforeAll
	static void setUp() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		home = Files.createTempDirectory("hmshome").toFile();
		site = Files.createTempDirectory("updatesite").toFile();
		previousHome = System.getProperty("hms.home");
		System.setProperty("hms.home", home.getAbsolutePath());

		gra = new GraServer("gra");
		gra.addUser("hms.server.updater", "otp", UserGroupConstants.END_USER);
		gra.addUser("raedi", null, UserGroupConstants.RA_USER);
		int graPort = gra.start(0);

		// the updater's signature key, certified by the GRA, in the key store of its profile
		GraConnectionClient client = new GraConnectionClient();
		client.setUrl("http://127.0.0.1:" + graPort);
		client.setGraContextName("gra");
		client.setRaUserAccount("raedi");
		KeyPair cipherKeys = TestCertificates.keyPair(), signatureKeys = TestCertificates.keyPair();
		String subject = "CN=hms.server.updater, O=HMS, C=NZ";
		IssueCertificatesResponse issued = client.issueCertificateResponse("HLINK\\hms.server.updater", "otp",
			TestCertificates.csr(subject, cipherKeys), TestCertificates.csr(subject, signatureKeys));
		TestCertificates.store(new File(home, "updater/keys/signature.p12"), "signature", PASSPHRASE, signatureKeys.getPrivate(),
			issued.getSignatureCertificateChain());

		graSettings = "gra.url=http://127.0.0.1:" + graPort + "\ngra.context=gra\ngra.rauser=raedi\n";
		write(new File(home, "system.profile"), "userprofiles=alice,bob\nproduct.version=1.0\n" + graSettings);
		write(new File(home, "alice.profile"), "mailbox=alice@hms\n");
		write(new File(home, "bob.profile"), "mailbox=bob@hms\n");
		write(new File(home, "updater.profile"), "mailbox=hms.server.updater\n");
		// as each run of the client does, give the users the message spec of the updates
		UpdateManager.createClientUpdateMessageSpecs();
		updater = new UserProfile("updater", new File(home, "updater.profile"));
		updater.setPassphrase(PASSPHRASE);

		server = new UpdateDownloadServer(site, 0);
		server.start();
		UpdateManager.addUpdateListener(new UpdateListener() {
			public void onUpdateAvailable(UpdateEvent event) {
			}

			public void onUpdateStarting(UpdateEvent event) {
			}

			public void onUpdateFinished(UpdateEvent event) {
				synchronized (finished) {
					finished.add(event);
				}
			}
		});
	}

	@AfterAll
	static void tearDown() {
		server.stop();
		gra.stop();
		if (previousHome == null) {
			System.clearProperty("hms.home");
		} else {
			System.setProperty("hms.home", previousHome);
		}
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Put the files of a version on the update site, each with its signature,
	 * and return the update message that announces them.
	 */
	private static String publish(String version, String commands, String payload) throws Exception {
		File directory = new File(site, version);
		write(new File(directory, "commands.txt"), commands);
		write(new File(directory, "payload.txt"), payload);
		String urls = "";
		for (String name : new String[] { "commands.txt", "payload.txt" }) {
			File file = new File(directory, name);
			FileUtils.write(UpdateUtils.sign(file, updater), new File(directory, name + ".sig"));
			String url = "http://127.0.0.1:" + server.getPort() + "/" + version + "/" + name;
			urls += (urls.length() == 0 ? "" : ";") + url + ";" + url + ".sig";
		}
		return "msg-" + version + "|alice@hms|HMS|" + version + "|1.0|" + (commands.length() + payload.length()) + "|" + urls + "|"
			+ urls + "|true|false";
	}

	private static UpdateEvent update(String message) throws Exception {
		UpdateMessage updateMessage = new UpdateMessage();
		updateMessage.parseMessage(message.getBytes());
		updateMessage.setSender("hms.server.updater");
		int events = finished.size();
		UpdateManager.download(updateMessage);
		for (int i = 0; i < 300 && (finished.size() == events || !UpdateManager.isDownloadingCompleted()); i++) {
			Thread.sleep(100);
		}
		synchronized (finished) {
			assertEquals(events + 1, finished.size(), "the update finished");
			return finished.get(events);
		}
	}

	private static Acknowledgement acknowledgement(String version) throws Exception {
		MessageSpec spec = UpdateUtils.getUpdaterMessageSpec("alice@hms");
		for (File file : FileUtils.getFixedPath(spec.getProcessDirectory()).listFiles()) {
			if (!file.isFile()) {
				continue;
			}
			Acknowledgement acknowledgement = new Acknowledgement();
			acknowledgement.parseMessage(FileUtils.read(file));
			if (version.equals(acknowledgement.getVersion())) {
				return acknowledgement;
			}
		}
		return null;
	}

	@Test
	void updateIsDownloadedResumedCheckedAndApplied() throws Exception {
		String installation = Environment.INSTALLATION_DIRECTORY;
		write(new File(installation, "old.txt"), "old");
		write(new File(installation, "hms.lax"), "lax.memory=128\nlax.other=1\n");
		String payload = "payload of version 1.1, long enough to be sent in two parts";
		String message = publish("1.1", "CreateDirectory(%INSTALLATION_DIRECTORY%/newdir)\n"
			+ "CopyFile(%DOWNLOAD_DIRECTORY%/payload.txt, %INSTALLATION_DIRECTORY%/newdir)\n"
			+ "RenameFile(%INSTALLATION_DIRECTORY%/newdir/payload.txt, %INSTALLATION_DIRECTORY%/newdir/renamed.txt)\n"
			+ "DeleteFile(%INSTALLATION_DIRECTORY%/old.txt)\n"
			+ "SetProperty(SystemProfile, update.test, done)\n"
			+ "SetProperty(UserProfile, update.id, %NEW_INSTALLATION_ID%)\n"
			+ "SetLaxProperty(%INSTALLATION_DIRECTORY%/hms.lax, lax.memory, 256)\n"
			+ "CreateMessageSpec(NEWSPEC, true, false, newspec/in, newspec/inerror, newspec/out, newspec/outerror, false, NEWTYPE, false, nz.co.aldazo.hms2.processor.MessageProcessor, , )\n",
			payload);
		// a broken earlier download left the first part of the payload
		write(new File(Environment.getDownloadingDirectory("1.1"), "payload.txt"), payload.substring(0, 20));

		UpdateEvent event = update(message);

		assertEquals(6, event.getState());
		assertTrue(server.getRanges().contains("bytes=20-"), "the payload download resumed: " + server.getRanges());
		assertEquals(payload, new String(Files.readAllBytes(new File(installation, "newdir/renamed.txt").toPath())));
		assertFalse(new File(installation, "old.txt").exists());
		assertEquals("done", SystemProfile.getProfileSetting("update.test"));
		assertEquals("1.1", SystemProfile.getProfileSetting("product.version"));
		assertNotNull(SystemProfile.getUserProfileByMailbox("alice@hms").getProfileSetting("update.id"), "the new installation id is set for the user");
		assertTrue(new String(Files.readAllBytes(new File(installation, "hms.lax").toPath())).contains("lax.memory=256"));
		MessageSpec spec = SystemProfile.getUserProfileByMailbox("alice@hms").getMessageSpecManager().getMessageSpecByName("NEWSPEC");
		assertNotNull(spec);
		assertEquals("NEWTYPE", spec.getApplicationType());
		assertTrue(new File(installation, "newspec/in").isDirectory());
		Acknowledgement acknowledgement = acknowledgement("1.1");
		assertEquals("succeeded", acknowledgement.getStatus());
		assertEquals("msg-1.1", acknowledgement.getResponseTo());
	}

	@Test
	void failingCommandUndoesTheCommandsBeforeIt() throws Exception {
		String installation = Environment.INSTALLATION_DIRECTORY;
		RegistryKey key = new RegistryKey(RootKey.HKEY_CURRENT_USER, "Software/HMS");
		key.create();
		String message = publish("1.0.1", "CreateDirectory(%INSTALLATION_DIRECTORY%/faildir)\n"
			+ "CopyFile(%DOWNLOAD_DIRECTORY%/payload.txt, %INSTALLATION_DIRECTORY%/faildir)\n"
			+ "SetWindowsRegistryKeyValue(HKEY_CURRENT_USER, Software/HMS, UpdateTest, SZ, 1.0.1)\n"
			+ "RenameFile(%INSTALLATION_DIRECTORY%/missing.txt, %INSTALLATION_DIRECTORY%/other.txt)\n", "payload");

		UpdateEvent event = update(message);

		assertEquals(5, event.getState());
		assertFalse(new File(installation, "faildir").exists(), "the created folder and copied file were undone");
		assertFalse(key.hasValue("UpdateTest"), "the registry value added to the existing key was undone");
		UpdateStatus status = UpdateSummary.getUpdateStatus("1.0.1");
		assertTrue(status.getStatus() < 6);
		assertFalse(status.getErrorList().isEmpty());
		Acknowledgement acknowledgement = acknowledgement("1.0.1");
		assertEquals("updating failed", acknowledgement.getStatus());
		assertTrue(acknowledgement.getErrors().length > 0);
	}

	@Test
	void createMessageSpecGivesTheSpecToTheProfilesThatLackItWhenAnEarlierOneHasIt() throws Exception {
		UserProfile alice = SystemProfile.getUserProfiles()[0];
		alice.getMessageSpecManager().addMessageSpec(new MessageSpec("SHARED", alice.getMessageSpecManager()));
		alice.store();

		new CreateMessageSpecCommand(new String[] { "SHARED", "true", "false", "shared/in", "shared/inerror", "shared/out",
			"shared/outerror", "false", "SHAREDTYPE", "false", "nz.co.aldazo.hms2.processor.MessageProcessor", "", "" }).execute();

		assertNotNull(SystemProfile.getUserProfiles()[1].getMessageSpecManager().getMessageSpecByName("SHARED"));
	}

	@Test
	void clientStartedThroughTheLauncherAppliesAnUpdateNotForNowAndStartsAgainAsTheNewVersion() throws Exception {
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		TestHome client = new TestHome(graSettings + "product.version=1.0\nipc.port=" + socket.getLocalPort() + "\n", 0);
		socket.close();
		System.setProperty("hms.home", home.getAbsolutePath()); // the client's home is for the client started below
		client.keys("alice", 0);
		try {
			String message = publish("2.0", "CreateDirectory(%INSTALLATION_DIRECTORY%/launched)\n", "payload").replace("alice@hms", "alice.edi")
				.replace("|true|false", "|false|false");
			MessageProxy update = new MessageProxy();
			update.setApplicationType("UPDATE");
			update.setSender("hms.server.updater");
			update.setRecipient("alice.edi");
			update.setContent(message.getBytes(StandardCharsets.ISO_8859_1));
			client.queue(update);

			// the client, started through the Launcher, receives and downloads the update, applies it and starts again
			Process first = client.launch("alice");
			assertTrue(first.waitFor(180, TimeUnit.SECONDS), "the first run ends as the client restarts");
			String events = "";
			for (int i = 0; i < 1200 && !events.contains("Initialized HMS client 2.0"); i++) {
				Thread.sleep(100);
				events = new String(Files.readAllBytes(new File(client.dir, "logs/event.log").toPath()));
			}
			// product.version is 2.0 and the command ran; no error of a missing queue
			assertTrue(events.contains("Initialized HMS client 1.0") && events.contains("Initialized HMS client 2.0"), events);
			assertTrue(new File(client.dir, "launched").isDirectory());
			File errors = new File(client.dir, "logs/update_error.log");
			assertFalse(errors.exists() && new String(Files.readAllBytes(errors.toPath())).contains("NullPointerException"));
		} finally {
			// the client started again is no child of this test: it is found by its HMS home
			ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(client.dir.getPath())).forEach(ProcessHandle::destroy);
			client.stop();
		}
	}

	@Test
	void downloadOfASiteThatIgnoresTheRangeReplacesThePartialFile() throws Exception {
		byte[] content = "the whole command file".getBytes(StandardCharsets.ISO_8859_1);
		HttpServer whole = FileTransferClientTest.wholeFileSite(content, content.length);
		try {
			String url = "http://127.0.0.1:" + whole.getAddress().getPort() + "/3.0/commands.txt";
			UpdateMessage message = new UpdateMessage();
			message.parseMessage(("msg-3.0|alice@hms|HMS|3.0|1.0|44|" + url + ";" + url + ".sig|" + url + ";" + url + ".sig|true|false").getBytes());
			File directory = Files.createTempDirectory("download").toFile();
			write(new File(directory, "commands.txt"), "the whole");

			new Downloader(new UpdateStatus(message)).download(directory);

			assertEquals("the whole command file", new String(Files.readAllBytes(new File(directory, "commands.txt").toPath()), StandardCharsets.ISO_8859_1));
		} finally {
			whole.stop(0);
		}
	}

	@Test
	void downloadOfASiteThatSendsNoLengthTakesTheFileOffTheList() throws Exception {
		HttpServer chunked = FileTransferClientTest.wholeFileSite("the command file".getBytes(StandardCharsets.ISO_8859_1), 0);
		try {
			String url = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/3.1/commands.txt";
			UpdateMessage message = new UpdateMessage();
			message.parseMessage(("msg-3.1|alice@hms|HMS|3.1|1.0|32|" + url + ";" + url + ".sig|" + url + ";" + url + ".sig|true|false").getBytes());
			UpdateStatus status = new UpdateStatus(message);

			new Downloader(status).download(Files.createTempDirectory("download").toFile());

			assertTrue(status.getUrlToDownloadList().isEmpty(), "downloaded: " + status.getUrlToDownloadList());
		} finally {
			chunked.stop(0);
		}
	}

	@Test
	void updateMessageOfAnotherTypeKeepsItsTypeWhenSerialised() throws Exception {
		String url = "http://127.0.0.1/3.0/commands.txt";
		UpdateMessage message = new UpdateMessage();
		message.parseMessage(("msg-3.0|alice@hms|HMS|3.0|1.0|44|" + url + ";" + url + ".sig|" + url + ";" + url + ".sig|true|false").getBytes());
		message.setType("PMS");

		UpdateMessage received = new UpdateMessage();
		received.parseMessage(message.getContent());

		assertEquals("PMS", received.getType());
		assertEquals(44, received.getTotalBytes());
	}

	@Test
	void signedFileIsAcceptedAndChangedFileRefused() throws Exception {
		File file = new File(site, "signed.txt");
		write(file, "the content");
		byte[] signature = UpdateUtils.sign(file, updater);

		assertTrue(UpdateUtils.verify(file, signature));
		write(file, "the content, changed");
		// no certificate of the updater verifies it: the check refuses the file
		assertThrows(UpdateException.class, () -> UpdateUtils.verify(file, signature));
	}

}
