package nz.co.aldazo.hms2.messaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.MessageStoreException;

class DefaultMessageStoreTest {

	@TempDir
	Path home;

	@Test
	void aStoredMessageIsListedReadMovedAndRemoved() throws Exception {
		for (String name : new String[] { "system.profile", "alice.profile", "bob.profile", "carol.profile" }) {
			Files.copy(DefaultMessageStoreTest.class.getResourceAsStream("/nz/co/aldazo/hms2/home/" + name), home.resolve(name));
		}
		System.setProperty("hms.home", home.toString());
		UserProfile alice = SystemProfile.getUserProfileByName("alice");
		MessageStore store = alice.getMessageStore();
		MessageSpec spec = alice.getMessageSpecManager().getMessageSpecByName("LAB");
		URL process = store.convertToURL(spec.getProcessDirectory());
		URL error = store.convertToURL(spec.getProcessErrorDirectory());
		new File(FileUtils.getFixedPath(spec.getProcessDirectory()).getPath()).mkdirs();
		new File(FileUtils.getFixedPath(spec.getProcessErrorDirectory()).getPath()).mkdirs();

		MessageProxy proxy = new MessageProxy();
		proxy.setSender("alice.edi");
		proxy.setContent("MSH|^~\\&|LAB".getBytes());
		store.store(proxy, process);
		URL named = store.store("second".getBytes(), store.convertToURL(spec.getProcessDirectory(), "second.txt"));
		assertEquals("second.txt", new File(named.getPath()).getName());

		URL[] listed = store.list(process);
		assertEquals(2, listed.length);
		URL stored = listed[0].equals(named) ? listed[1] : listed[0];
		MessageProxy read = (MessageProxy) FileUtils.deserialize(store.retrieve(stored));
		assertEquals(proxy.getMessageID(), read.getMessageID());
		assertArrayEquals(proxy.getContent(), read.getContent());
		assertEquals(store.retrieve(stored).length, store.getSize(stored));

		URL moved = store.move(stored, error);
		assertEquals(1, store.list(process).length);
		assertEquals(moved, store.list(error)[0]);
		store.remove(moved);
		store.remove(named);
		assertEquals(0, store.list(process).length + store.list(error).length);
		assertThrows(MessageStoreException.class, () -> store.retrieve(moved));
	}
}
