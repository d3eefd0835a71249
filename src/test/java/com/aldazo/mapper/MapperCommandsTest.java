package com.aldazo.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapperCommandsTest {

	@TempDir
	Path dir;

	private String run(File workDir, int expectedExit, String... args) throws Exception {
		String[] cmd = new String[args.length + 3];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(expectedExit, p.waitFor(), out);
		return out;
	}

	@Test
	void keyInstallRefusesKeyThatIsNotValidHere() throws Exception {
		byte[] key = new byte[192];
		new Random(5).nextBytes(key);
		File keyFile = dir.resolve("licence.key").toFile();
		Files.write(keyFile.toPath(), key);
		File target = dir.resolve("install").toFile();

		String out = run(dir.toFile(), 2, KeyInstall.class.getName(), target.getPath(), keyFile.getPath());

		assertTrue(out.contains("License file is not valid"), out);
		assertTrue(out.contains("Licence Installation FAILED"), out);
		assertFalse(new File(target, "Mapper.properties").exists());
	}

	@Test
	void wildCardFilterListsMatchingFiles() throws Exception {
		for (String name : new String[] { "a.edi", "b.EDI", "c.txt", "d.edi.bak" })
			Files.write(dir.resolve(name), new byte[0]);

		String out = run(dir.toFile(), 0, WildCardFilter.class.getName(), "*.edi");

		String listing = out.substring(out.indexOf("Directory listing:"));
		assertTrue(listing.contains("  a.edi"), out);
		assertFalse(listing.contains("c.txt"), out);
		assertFalse(listing.contains("d.edi.bak"), out);
	}

	@Test
	void wildCardFilterNeedsTheTextAfterTheStarBeyondTheLiteral() throws Exception {
		for (String name : new String[] { "data.txt", "data_a.txt", "data1a.txt" })
			Files.write(dir.resolve(name), new byte[0]);

		String out = run(dir.toFile(), 0, WildCardFilter.class.getName(), "data*a.txt");

		String listing = out.substring(out.indexOf("Directory listing:"));
		assertTrue(listing.contains("  data_a.txt"), out);
		assertTrue(listing.contains("  data1a.txt"), out);
		assertFalse(listing.contains("  data.txt"), out);
	}
}
