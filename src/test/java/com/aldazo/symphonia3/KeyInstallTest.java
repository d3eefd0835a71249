package com.aldazo.symphonia3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyInstallTest {

	@TempDir
	Path dir;

	@Test
	void refusesKeyThatIsNotValidHere() throws Exception {
		byte[] key = new byte[192];
		new Random(5).nextBytes(key);
		File keyFile = dir.resolve("licence.key").toFile();
		Files.write(keyFile.toPath(), key);
		File target = dir.resolve("install").toFile();

		PrintStream out = System.out;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		try {
			KeyInstall.main(new String[] { target.getPath(), keyFile.getPath() });
		} finally {
			System.setOut(out);
		}
		String text = o.toString();
		assertTrue(text.contains("not a valid Symphonia license"), text);
		assertTrue(text.contains("Licence Installation FAILED"), text);
		assertFalse(new File(target, "Symphonia3.properties").exists());
	}
}
