package nz.co.aldazo.hms2.profileloaderws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.GcsConnectionTest;
import nz.co.aldazo.hms2.server.ProfileUploadServer;

class ProfileUploaderTest {

	@TempDir
	Path home;

	@Test
	void theZippedProfilesReachTheProfileLoaderForTheMailbox() throws Exception {
		UserProfile alice = GcsConnectionTest.alice(home);
		ProfileUploadServer server = new ProfileUploadServer();
		SystemProfile.setProfileSetting(ProfileUploader.URL, "http://127.0.0.1:" + server.start(0) + "/profileloader");
		try {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(zip);
			out.putNextEntry(new ZipEntry("system.profile"));
			out.write("userprofiles=alice".getBytes("UTF-8"));
			out.close();
			ProfileUploader uploader = new ProfileUploader(alice);
			String answer = uploader.uploadProfiles(Base64.getEncoder().encodeToString(zip.toByteArray()));
			assertEquals("Stored 1 profile files of alice.edi", answer);
			Map<String, byte[]> files = server.getUpload("alice.edi");
			assertArrayEquals("userprofiles=alice".getBytes("UTF-8"), files.get("system.profile"));
			assertThrows(IOException.class, () -> uploader.uploadProfiles("bm90IGEgemlw"));
		} finally {
			server.stop();
		}
	}
}
