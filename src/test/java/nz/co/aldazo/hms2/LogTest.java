package nz.co.aldazo.hms2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {

	@TempDir
	Path folder;

	@Test
	void entriesGoByDirectionAndTheFileIsBackedUpPastItsSize() throws Exception {
		File file = folder.resolve("event.log").toFile();
		Log log = Log.createLog(file);
		log.setDateFormat("'['HH:mm:ss'] '");
		log.setLogDirection(Log.Direction.UP);
		log.setBackup(new Log.SizeBackup(60, 1));
		log.log("first");
		log.log("second");
		List<String> lines = Files.readAllLines(file.toPath());
		assertTrue(lines.get(0).endsWith("second") && lines.get(1).endsWith("first"), lines.toString());

		log.log("third entry that does not fit any more");
		assertEquals(1, Files.readAllLines(file.toPath()).size());
		assertEquals(2, Files.readAllLines(new File(file.getPath() + ".1").toPath()).size());

		Log session = Log.createLog(folder.resolve("session.log").toFile());
		session.setLogDirection(Log.Direction.DOWN);
		session.log("one");
		session.log("two");
		File other = folder.resolve("persistent.log").toFile();
		session.insertTo(Log.createLog(other));
		List<String> inserted = Files.readAllLines(other.toPath());
		assertTrue(inserted.get(0).endsWith("one") && inserted.get(1).endsWith("two"), inserted.toString());
	}
}
