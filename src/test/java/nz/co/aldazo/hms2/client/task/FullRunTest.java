package nz.co.aldazo.hms2.client.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import au.gov.garvolia.pki.TestCertificates;
import net.zalnoren.profile.model.ConnectivityProfileItem;
import net.zalnoren.profile.model.ProfileItem;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.standard.StandardClientUI;
import nz.co.aldazo.hms2.client.standard.StandardConnectionManager;
import nz.co.aldazo.hms2.config.StandardConfiguration;
import nz.co.aldazo.hms2.connection.global.response.MessagingCapability;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.server.GcsServer;
import nz.co.aldazo.hms2.server.GpsServer;
import nz.co.aldazo.hms2.server.HttpMessagingServer;
import nz.co.aldazo.hms2.server.LargeFileServer;
import nz.co.aldazo.hms2.server.MessagingBroker;

/**
 * A full run of the client (RunTask from the task factory, as StandardClient starts it) between two local
 * profiles, against the replacement connection service and messaging server.
 */
class FullRunTest {

	@TempDir
	Path home;

	private final GcsServer gcs = new GcsServer();

	private final GpsServer gps = new GpsServer();

	private final HttpMessagingServer smd = new HttpMessagingServer();

	private final LargeFileServer largeFiles = new LargeFileServer();

	private final MessagingBroker broker = new MessagingBroker("alice.edi:a-secret", "bob.edi:b-secret");

	@AfterEach
	void stop() throws Exception {
		gcs.stop();
		gps.stop();
		smd.stop();
		broker.stop();
		largeFiles.stop();
	}

	private void user(String name, String mailbox, String password, String recipient, int brokerPort, boolean http) throws Exception {
		String profile = "mailbox=" + mailbox + "\n"
				+ "messaging.url=smqp://127.0.0.1:" + brokerPort + "/timeout=10000\n"
				+ "messaging.contextfactory=com.swiftmq.jndi.InitialContextFactoryImpl\n"
				+ "messaging.connectionfactory=ConnectionFactory\n"
				+ "messaging.username=" + mailbox + "\n"
				+ "messaging.password=" + password + "\n"
				+ "messagespecs=LAB,LFMD\n"
				+ "messagespec.LAB.applicationtype=LAB\n"
				+ "messagespec.LAB.recipient=" + recipient + "\n"
				+ "messagespec.LAB.processdirectory=" + name + "/lab/process\n"
				+ "messagespec.LAB.processerrordirectory=" + name + "/lab/processerror\n"
				+ "messagespec.LAB.deprocessdirectory=" + name + "/lab/deprocess\n"
				+ "messagespec.LAB.deprocesserrordirectory=" + name + "/lab/deprocesserror\n"
				+ "messagespec.LAB.acknowledgementdirectory=" + name + "/lab/ack\n"
				+ "messagespec.LAB.acknowledgementerrordirectory=" + name + "/lab/ackerror\n"
				+ "messagespec.LAB.compressionenabled=true\n"
				+ "messagespec.LAB.encryptionenabled=true\n"
				+ "messagespec.LAB.encryptioninterface=HMS\n"
				+ "messagespec.LAB.acknowledgementenabled=true\n"
				+ "messagespec.LFMD.applicationtype=LFMD\n"
				+ "messagespec.LFMD.messageprocessor=nz.co.aldazo.hms2.processor.LFMDMessageProcessor\n"
				+ "messagespec.LFMD.processdirectory=" + name + "/lfmd/process\n"
				+ "messagespec.LFMD.processerrordirectory=" + name + "/lfmd/processerror\n"
				+ "messagespec.LFMD.deprocessdirectory=" + name + "/lfmd/deprocess\n"
				+ "messagespec.LFMD.deprocesserrordirectory=" + name + "/lfmd/deprocesserror\n"
				+ "messagespec.LFMD.compressionenabled=true\n"
				+ "httpreceive.enabled=" + http + "\n";
		Files.write(home.resolve(name + ".profile"), profile.getBytes("UTF-8"));
		for (String folder : new String[] { "lab/process", "lab/processerror", "lab/deprocess", "lab/deprocesserror", "lab/ack", "lab/ackerror", "lfmd/process", "lfmd/processerror", "lfmd/deprocess", "lfmd/deprocesserror", "send",
				"senderror", "httpsend", "httpsenderror", "receive", "receiveerror", "receivepending", "receivedownload",
				"receivedownloaderror", "receiveupload", "receiveuploaderror" }) {
			Files.createDirectories(home.resolve(name + "/" + folder));
		}
	}

	/** A run as the client starts it: the run task of the task factory, with the client's configuration. */
	private RunTask run() {
		return (RunTask) run(2);
	}

	/** Runs the given tasks of one task factory, in turn; answers the last. */
	private Task run(int... types) {
		StandardConfiguration configuration = new StandardConfiguration();
		TaskFactory factory = new TaskFactory(configuration, new StandardConnectionManager());
		Task run = null;
		for (int type : types) {
			run = factory.getTask(type);
			if (run instanceof RunTask) {
				((RunTask) run).setMode(Client.Mode.ATTENDED);
			}
			run.setUI(new StandardClientUI(null, Client.Mode.ATTENDED));
			run.setActiveUserProfiles(SystemProfile.getActiveUserProfiles());
			run.perform();
		}
		return run;
	}

	/**
	 * The HMS home of two logged-on profiles, alice and bob, with the servers; alice has a LAB result to send.
	 * The connection service tells that each receives over JMS, or over HTTP (SMD).
	 */
	private File home(boolean http) throws Exception {
		System.setProperty("hms.ui.disabled", "true");
		int brokerPort = broker.start(0);
		int gcsPort = gcs.start(0);
		String system = "userprofiles=alice, bob\nproduct.version=1.0.0\nclient.restricted.files=exe,bat\ntimeout.receiving=2000\n"
				+ "gcs.url=http://127.0.0.1:" + gcsPort + "/gcs\ngps.url=http://127.0.0.1:" + gps.start(0) + "/gps\n"
				+ "smd.url=http://127.0.0.1:" + smd.start(0) + "/smd\n";
		Files.write(home.resolve("system.profile"), system.getBytes("UTF-8"));
		user("alice", "alice.edi", "a-secret", "bob.edi", brokerPort, http);
		user("bob", "bob.edi", "b-secret", "alice.edi", brokerPort, http);
		System.setProperty("hms.home", home.toString());
		char[] passphrase = "pass".toCharArray();
		for (String name : new String[] { "alice", "bob" }) {
			UserProfile user = SystemProfile.getUserProfileByName(name);
			smd.addAccount(name + ".edi", TestCertificates.keyStore(FileUtils.getFixedPath(name + "/keys/signature.p12"), "signature",
					passphrase, "CN=signature", "CN=signature", 90).certificate);
			X509Certificate cipher = TestCertificates.keyStore(FileUtils.getFixedPath(name + "/keys/cipher.p12"), "cipher", passphrase, "CN=cipher",
					"CN=cipher", 90).certificate;
			MessagingCapability capability = http ? MessagingCapability.makeSMDInstance(name + ".edi", "LAB", cipher)
					: MessagingCapability.makeJMSInstance(name + ".edi", "LAB", cipher);
			capability.setEncryptionInterface(MessagingConstant.EncryptionType.HMS);
			gcs.addCapability(capability);
			user.setPassphrase(passphrase);
			user.setActive(true);
		}
		File outgoing = FileUtils.getFixedPath("alice/lab/process/result.hl7");
		Files.write(outgoing.toPath(), "MSH|^~\\&|LAB|alice|||20260101||ORU^R01|1|P|2.4\rOBX|1|ST|GLU||5.5|mmol/L".getBytes("UTF-8"));
		return outgoing;
	}

	@Test
	void aMessageGoesFromOneProfileToTheOtherAndTheSessionsCloseComplete() throws Exception {
		File outgoing = home(false);
		RunTask run = run();
		assertEquals(1, run.getState());
		File[] deprocessed = FileUtils.getFixedPath("bob/lab/deprocess").listFiles();
		assertEquals(1, deprocessed.length, "bob has the message");
		assertTrue(new String(Files.readAllBytes(deprocessed[0].toPath()), "UTF-8").contains("OBX|1|ST|GLU||5.5|mmol/L"));
		assertEquals(0, outgoing.getParentFile().listFiles().length);
		List<GcsServer.Session> sessions = gcs.getClosedSessions();
		assertEquals(2, sessions.size());
		for (GcsServer.Session session : sessions) {
			assertEquals("Conversation complete", session.getStatus(), session.mailbox);
		}
		assertEquals("filesent", sessions.get(0).files.get(1).get("operation"));
		assertEquals("1", sessions.get(0).closed.get("connectionResultDetailData.jmsSentCount"));

		// the next run brings bob's acknowledgement to alice
		run();
		assertEquals(1, FileUtils.getFixedPath("alice/lab/ack").listFiles().length, "alice has the acknowledgement");
		run();
		assertEquals(0, FileUtils.getFixedPath("bob/lab/ack").listFiles().length, "acknowledgements are not acknowledged");
		assertEquals(1, FileUtils.getFixedPath("alice/lab/ack").listFiles().length);

		// with the messaging server down the sessions close as CONNECT FAILED
		broker.stop();
		run();
		List<GcsServer.Session> failed = gcs.getClosedSessions().subList(6, 8);
		assertEquals("Connect failed", failed.get(0).getStatus());
		assertEquals("Connect failed", failed.get(1).getStatus());

		// with the connection service down nothing is sent
		gcs.stop();
		Files.write(outgoing.toPath(), "MSH|^~\\&|LAB|alice|||20260102||ORU^R01|2|P|2.4".getBytes("UTF-8"));
		RunTask down = run();
		assertEquals(2, down.getState());
		assertTrue(outgoing.exists(), "the message waits for the next run");
		assertEquals(0, FileUtils.getFixedPath("alice/send").listFiles().length);
	}

	@Test
	void aMessageAndItsAcknowledgementsTravelOverHttp() throws Exception {
		File outgoing = home(true);
		assertEquals(1, run().getState());
		assertEquals(0, outgoing.getParentFile().listFiles().length);
		File[] deprocessed = FileUtils.getFixedPath("bob/lab/deprocess").listFiles();
		assertEquals(1, deprocessed.length, "bob has the message");
		assertTrue(new String(Files.readAllBytes(deprocessed[0].toPath()), "UTF-8").contains("OBX|1|ST|GLU||5.5|mmol/L"));
		assertEquals(0, FileUtils.getFixedPath("bob/httpsend").listFiles().length, "bob's acknowledgements are sent");
		assertEquals(1, run().getState());
		assertEquals(2, FileUtils.getFixedPath("alice/lab/ack").listFiles().length, "alice has the acknowledgement and the transport response");
		assertEquals(0, smd.getMailbox("bob.edi").size(), "acknowledgements are not acknowledged");
	}

	@Test
	void aMigrationAppliesTheProfileItemsOfTheProfileServer() throws Exception {
		home(false);
		SystemProfile.setProfileSetting("connect.type", "internet");
		SystemProfile.setProfileSetting("profile.extra.file", "extra.profile");
		Files.write(home.resolve("extra.profile"), new byte[0]);
		gps.addMigration("alice.edi", "a-secret", item(new ProfileItem(), "UserProfile", "messagespec.LAB.prefixenabled", "true"));
		gps.addMigration("alice.edi", "a-secret", item(new ProfileItem(), "ExtraProfile", "site", "north"));
		ConnectivityProfileItem internet = new ConnectivityProfileItem();
		internet.setConnectType("internet");
		gps.addMigration("alice.edi", "a-secret", item(internet, "SystemProfile", "timeout.receiving", "1000"));
		ConnectivityProfileItem dialup = new ConnectivityProfileItem();
		dialup.setConnectType("dialup");
		gps.addMigration("alice.edi", "a-secret", item(dialup, "SystemProfile", "timeout.receiving", "9000"));

		assertEquals(1, run().getState());
		assertEquals("Migration completed", gcs.getClosedSessions().get(0).getStatus());
		assertFalse(gps.isPending("alice.edi"));
		assertEquals("", gps.getAcknowledgements().get(0).get("errorCode"));
		Properties profile = new Properties();
		PropertiesUtils.loadProfile(profile, home.resolve("alice.profile").toFile());
		assertEquals("true", profile.getProperty("messagespec.LAB.prefixenabled"));
		profile.clear();
		PropertiesUtils.loadProfile(profile, home.resolve("system.profile").toFile());
		assertEquals("1000", profile.getProperty("timeout.receiving"));
		profile.clear();
		PropertiesUtils.loadProfile(profile, home.resolve("extra.profile").toFile());
		assertEquals("north", profile.getProperty("site"));
		assertEquals(1, FileUtils.getFixedPath("bob/lab/deprocess").listFiles().length, "the run goes on after the migration");
	}

	/**
	 * Large files in a run: alice's waiting large file (a message processed for bob) goes up to the large-file
	 * server and is announced to bob by a large-file meta data (LFMD) message with the download address the server
	 * gave; bob keeps the announcement, and the large file comes down from where a broken download stopped, is
	 * committed and deprocessed; an expired announcement goes to the download error folder.
	 */
	@Test
	void largeFilesGoUpAreAnnouncedAndComeDownResumedCommittedAndDeprocessed() throws Exception {
		home(false);
		SystemProfile.setProfileSetting("largefile.url", "http://127.0.0.1:" + largeFiles.start(0) + "/lft");
		SystemProfile.setProfileSetting("largefile.hms", "hms1");
		largeFiles.addAccount("hms1", "alice.edi", "a-secret");
		largeFiles.addAccount("hms1", "bob.edi", "b-secret");
		run(TaskFactory.TASK_OPEN_GCS_CONNECTION, TaskFactory.TASK_OPEN_MESSAGING_CONNECTION, TaskFactory.TASK_PROCESS);
		File[] processed = FileUtils.getFixedPath("alice/send").listFiles();
		assertEquals(1, processed.length);
		byte[] content = Files.readAllBytes(processed[0].toPath());
		Files.move(processed[0].toPath(), FileUtils.getFixedPath("alice/receiveupload/result.lf").toPath());

		assertEquals(1, run().getState());
		assertEquals(0, FileUtils.getFixedPath("alice/receiveupload").listFiles().length, "alice's large file is sent");
		assertEquals(1, largeFiles.getFiles().size());
		LargeFileServer.StoredFile stored = largeFiles.getFiles().values().iterator().next();
		assertEquals("hms1/alice.edi", stored.sender);
		assertTrue(java.util.Arrays.equals(content, stored.content));
		assertEquals(0, FileUtils.getFixedPath("alice/send").listFiles().length, "its announcement is sent");
		assertEquals("L", gcs.getClosedSessions().get(0).files.get(1).get("messageSentData.dotNet"), "registered as a large file sent");

		// the announcement reaches bob; a first download of it breaks after 1000 bytes
		run(TaskFactory.TASK_OPEN_GCS_CONNECTION, TaskFactory.TASK_OPEN_MESSAGING_CONNECTION, TaskFactory.TASK_RECEIVE, TaskFactory.TASK_DEPROCESS);
		File[] announced = FileUtils.getFixedPath("bob/receivedownload").listFiles(new LargeFileTaskBase.LargeFileMetaFileFilter());
		assertEquals(1, announced.length, "bob keeps the announcement");
		String name = announced[0].getName().substring(0, announced[0].getName().length() - ".lfmd".length());
		Files.write(FileUtils.getFixedPath("bob/receivedownload/" + name + ".dat").toPath(), java.util.Arrays.copyOf(content, 1000));
		// and an earlier one expired
		Properties meta = new Properties();
		meta.setProperty("expiry.date", "20200101000000");
		meta.setProperty("download.url", SystemProfile.getProfileSetting("largefile.url") + "/download/gone");
		PropertiesUtils.storeProfile(meta, FileUtils.getFixedPath("bob/receivedownload/old.lfmd"), false, true);
		run();
		assertEquals(0, largeFiles.getFiles().size(), "the download is committed");
		assertEquals(0, FileUtils.getFixedPath("bob/receivedownload").listFiles().length, "the large file is received and deprocessed");
		File[] deprocessed = FileUtils.getFixedPath("bob/lab/deprocess").listFiles();
		assertEquals(1, deprocessed.length, "bob has the large file's message, downloaded whole");
		assertTrue(new String(Files.readAllBytes(deprocessed[0].toPath()), "UTF-8").contains("OBX|1|ST|GLU||5.5|mmol/L"));
		assertTrue(new File(FileUtils.getFixedPath("bob/receivedownloaderror"), "old.lfmd").exists(), "the expired one is in error");
	}

	/** A large file received whole that is no message goes to the spec's deprocess error folder under its own name. */
	@Test
	void aReceivedLargeFileThatIsNoMessageGoesToTheErrorFolderUnderItsName() throws Exception {
		home(false);
		MessageProxy announcement = new MessageProxy();
		announcement.setApplicationType("LAB");
		Files.write(FileUtils.getFixedPath("bob/receivedownload/a.lfmd").toPath(), FileUtils.serialize(announcement));
		Files.write(FileUtils.getFixedPath("bob/receivedownload/a.dat").toPath(), "no message".getBytes("UTF-8"));
		Properties received = new Properties();
		received.setProperty("proxy.path", "bob/receivedownload/a.lfmd");
		received.setProperty("largefile.url", "bob/receivedownload/a.dat");
		PropertiesUtils.storeProfile(received, FileUtils.getFixedPath("bob/receivedownload/a.lfr"), false, false);
		run(TaskFactory.TASK_OPEN_GCS_CONNECTION, TaskFactory.TASK_OPEN_MESSAGING_CONNECTION, TaskFactory.TASK_DEPROCESS_LF);
		assertTrue(FileUtils.getFixedPath("bob/lab/deprocesserror/a.dat").isFile());
	}

	@Test
	void pendingMessagesOfASpecNamedLookupAreDeprocessed() throws Exception {
		home(false);
		UserProfile bob = SystemProfile.getUserProfileByName("bob");
		for (String key : bob.getProfileSettings(null).stringPropertyNames()) {
			if (key.startsWith("messagespec.LAB.")) {
				bob.setProfileSetting(key.replace(".LAB.", ".LOOKUP."), bob.getProfileSetting(key));
			}
		}
		bob.setProfileSetting("messagespecs", "LOOKUP,LFMD");
		run(TaskFactory.TASK_OPEN_GCS_CONNECTION, TaskFactory.TASK_OPEN_MESSAGING_CONNECTION, TaskFactory.TASK_PROCESS, TaskFactory.TASK_SEND,
				TaskFactory.TASK_RECEIVE);
		File[] received = FileUtils.getFixedPath("bob/receive").listFiles();
		assertEquals(1, received.length);
		Files.move(received[0].toPath(), FileUtils.getFixedPath("bob/receivepending/" + received[0].getName()).toPath());
		assertEquals(1, run().getState());
		assertEquals(1, FileUtils.getFixedPath("bob/lab/deprocess").listFiles().length, "bob has the pending message");
	}

	@Test
	void afterAMigrationTheOtherProfilesConnectAgainWhenOneCannot() throws Exception {
		home(false);
		SystemProfile.setProfileSetting("profile.extra.file", "extra.profile");
		Files.write(home.resolve("extra.profile"), new byte[0]);
		gps.addMigration("alice.edi", "a-secret", item(new ProfileItem(), "UserProfile", "gra.keys.directory", "alice/newkeys"));
		run();
		assertEquals(2, gcs.getClosedSessions().stream().filter(session -> session.mailbox.equals("bob.edi")).count(), "bob is connected again");
	}

	@Test
	void theProcessTaskIsCreatedWhenTheSystemProfileRestrictsNoFiles() throws Exception {
		home(false);
		StandardConfiguration noRestrictedFiles = new StandardConfiguration() {
			@Override
			public String getSystemProfileSetting(String key) {
				return "client.restricted.files".equals(key) ? null : super.getSystemProfileSetting(key);
			}
		};
		Task process = new TaskFactory(noRestrictedFiles, new StandardConnectionManager()).getTask(TaskFactory.TASK_PROCESS);
		assertEquals(0, ((ProcessTask) process).getRestrictedFiles().length);
	}

	private static ProfileItem item(ProfileItem item, String profileType, String key, String value) {
		item.setProfileType(profileType);
		item.setKey(key);
		item.setValue(value);
		return item;
	}
}
