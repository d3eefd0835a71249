package net.zalnoren.hms.passwordencryptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import net.zalnoren.hms.passwordencryptor.key.PKEKeyGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordEncryptorTest {

	@TempDir
	Path dir;

	private String[] run(String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			PasswordEncryptor.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { o.toString().trim(), e.toString() };
	}

	@Test
	void encryptsAndDecryptsWithGeneratedKeyFiles() throws Exception {
		File pub = dir.resolve("public.key").toFile(), priv = dir.resolve("private.key").toFile();
		PKEKeyGenerator.main(new String[] { pub.getPath(), priv.getPath() });

		String cipherText = run("-encrypt", "-plainText", "s3cret", "-publicKeyFile", pub.getPath())[0];
		assertTrue(cipherText.length() > 100);
		assertEquals("s3cret", run("-decrypt", "-encryptedData", cipherText, "-privateKeyFile", priv.getPath())[0]);
	}

	@Test
	void wrongArgumentsGiveErrorAndUsage() {
		String[] unreadableKey = run("-encrypt", "-plainText", "x", "-publicKeyFile", dir.resolve("none").toString());
		assertEquals("", unreadableKey[0]);
		assertTrue(unreadableKey[1].contains("Error in encrypting or decryption"));
		assertTrue(unreadableKey[1].contains("usage:"));

		String[] missingValue = run("-decrypt", "-privateKeyFile");
		assertTrue(missingValue[1].contains("Error when parsing the command line arguments"));

		assertTrue(run()[1].contains("-publicKeyFile"));
	}
}
