package nz.co.aldazo.hms2.connection.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.zalnoren.profile.client.OpenConnectionException;
import net.zalnoren.profile.exception.ErrorCodeBasedException;
import net.zalnoren.profile.exception.GpsServerRequestException;
import net.zalnoren.profile.model.ConnectivityProfileItem;
import net.zalnoren.profile.model.ProfileItem;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.server.GpsServer;

class GpsConnectionClientWrapperTest {

	@TempDir
	Path home;

	@Test
	void aPendingMigrationGivesItsProfileItemsUntilItIsAcknowledged() throws Exception {
		UserProfile alice = GcsConnectionTest.alice(home);
		GpsServer server = new GpsServer();
		ConnectivityProfileItem item = new ConnectivityProfileItem();
		item.setProfileType("system");
		item.setConnectType("internet");
		item.setKey("gcs.url");
		item.setValue("http://127.0.0.1:9/gcs");
		server.addMigration("alice.edi", "a-secret", item);
		String url = "http://127.0.0.1:" + server.start(0) + "/gps";
		try {
			GpsConnectionClientWrapper client = new GpsConnectionClientWrapper(alice, url);
			client.openConnection();
			assertTrue(client.isMigrationRequired("alice.edi", "1.0.0"));
			ErrorCodeBasedException refused = assertThrows(ErrorCodeBasedException.class,
					() -> client.migrateEdiAccount("alice.edi", "wrong", "1.0.0"));
			assertEquals(1, refused.getErrorCode());
			List<ProfileItem> items = new ArrayList<ProfileItem>(client.migrateEdiAccount("alice.edi", "a-secret", "1.0.0"));
			assertEquals("internet", ((ConnectivityProfileItem) items.get(0)).getConnectType());
			assertEquals("http://127.0.0.1:9/gcs", items.get(0).getValue());

			client.acknowledgeMigration("alice.edi", "E1", "could not apply");
			assertTrue(client.isMigrationRequired("alice.edi", "1.0.0"));
			client.acknowledgeMigration("alice.edi", "", null);
			assertFalse(client.isMigrationRequired("alice.edi", "1.0.0"));
			client.closeConnection();
		} finally {
			server.stop();
		}
		GpsConnectionClientWrapper down = new GpsConnectionClientWrapper(alice, url);
		down.openConnection();
		assertThrows(GpsServerRequestException.class, () -> down.isMigrationRequired("alice.edi", "1.0.0"));
		assertThrows(OpenConnectionException.class, () -> new GpsConnectionClientWrapper(alice, null).openConnection());
	}
}
