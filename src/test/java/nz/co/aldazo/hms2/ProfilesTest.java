package nz.co.aldazo.hms2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.co.aldazo.hms2.exception.ProfileException;
import nz.co.aldazo.hms2.messaging.MessageSpec;

class ProfilesTest {

	@TempDir
	Path home;

	/** Copies the profiles of the test home into a new HMS home and points HMS at it. */
	static void makeHome(Path home) throws Exception {
		for (String name : new String[] { "system.profile", "alice.profile", "bob.profile", "carol.profile" }) {
			Files.copy(ProfilesTest.class.getResourceAsStream("home/" + name), home.resolve(name));
		}
		System.setProperty("hms.home", home.toString());
	}

	@Test
	void profilesLoadFromTheHomeAndStoreBack() throws Exception {
		makeHome(home);

		UserProfile[] profiles = SystemProfile.getUserProfiles();
		assertEquals(3, profiles.length);
		assertEquals("1.0.0", SystemProfile.getProductFullVersion());
		UserProfile alice = SystemProfile.getUserProfileByMailbox("ALICE.EDI");
		assertSame(alice, SystemProfile.getUserProfileByName("alice"));
		assertEquals("alice.edi", alice.getMessaging().getMailbox());
		assertEquals(0, SystemProfile.getActiveUserProfiles().length);
		alice.setActive(true);
		assertSame(alice, SystemProfile.getActiveUserProfiles()[0]);

		MessageSpec lab = alice.getMessageSpecManager().getMessageSpecByType("lab");
		assertEquals("bob.edi", lab.getRecipient());
		assertTrue(lab.isCompressionEnabled());
		assertEquals(new File(home.toFile(), "alice/lab/process"), FileUtils.getFixedPath(lab.getProcessDirectory()));

		alice.setProfileSetting("messaging.username", "alice");
		SystemProfile.setProfileSetting("gcs.url", "http://127.0.0.1:1/gcs");
		SystemProfile.store();
		Properties stored = new Properties();
		PropertiesUtils.loadProfile(stored, home.resolve("alice.profile").toFile());
		assertEquals("alice", stored.getProperty("messaging.username"));
		stored.clear();
		PropertiesUtils.loadProfile(stored, home.resolve("system.profile").toFile());
		assertEquals("http://127.0.0.1:1/gcs", stored.getProperty("gcs.url"));
	}

	@Test
	void aProfileWithoutMailboxIsAConfigurationError() throws Exception {
		makeHome(home);

		UserProfile carol = SystemProfile.getUserProfileByName("carol");
		assertFalse(carol.isValid());
		assertEquals(null, carol.getMessaging());
		assertThrows(ProfileException.class, () -> carol.getMessageSpecManager());
		assertThrows(ProfileException.class, () -> carol.getMessageStore());
		assertTrue(SystemProfile.getUserProfileByName("bob").isValid());
	}

	@Test
	void aMissingSystemProfileIsAConfigurationError() {
		System.setProperty("hms.home", home.toString());
		assertThrows(ProfileException.class, () -> SystemProfile.getUserProfiles());
	}
}
