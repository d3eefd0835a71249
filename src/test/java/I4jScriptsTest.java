import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.helper.ScriptHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class I4jScriptsTest {

	@TempDir
	Path dir;

	private ScriptHost host(String installed) throws Exception {
		File app = dir.resolve("app-" + installed).toFile();
		if (installed != null) {
			new File(app, ".install4j").mkdirs();
			Files.write(new File(app, ".install4j/application.id").toPath(), installed.getBytes());
		}
		ScriptHost host = new ScriptHost(app);
		host.compilerVariables.put("sys.applicationId", "1111-2222");
		return host;
	}

	private static Object answering(String answer, ScriptHost host, String script) throws Exception {
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(answer.getBytes()));
		try {
			return host.evaluate(script, null);
		} finally {
			System.setIn(in);
		}
	}

	@Test
	void installationDirectoryCheck() throws Exception {
		ScriptHost fresh = host(null);
		assertEquals(true, fresh.evaluate("I4jScript_Internal_209", null));

		ScriptHost other = host(null);
		other.getInstallationDirectory().mkdir();
		Files.write(dir.resolve("app-null/data.txt"), "x".getBytes());
		assertEquals(false, answering("No\n", other, "I4jScript_Internal_209"));
		assertEquals(true, answering("Yes\n", other, "I4jScript_Internal_209"));
		other.unattended = true;
		assertEquals(true, other.evaluate("I4jScript_Internal_209", null));
		assertEquals(false, other.getVariable("uninstallPrevious"));
		assertEquals(true, other.evaluate("I4jScript_Internal_210", null));

		assertEquals(true, host("1111-2222").evaluate("I4jScript_Internal_209", null));
		assertEquals(false, answering("", host("9999-0000"), "I4jScript_Internal_209"));

		ScriptHost previous = host("2298-4828-9039-1908");
		assertEquals(true, answering("Yes\n", previous, "I4jScript_Internal_209"));
		assertEquals(true, previous.getVariable("uninstallPrevious"));
		assertEquals(true, previous.evaluate("I4jScript_Internal_215", null));
		assertEquals(false, previous.evaluate("I4jScript_Internal_210", null));
	}

	@Test
	void updateConditions() throws Exception {
		ScriptHost host = host(null);
		UpdateDescriptor descriptor = new UpdateDescriptor("1.0", new UpdateDescriptorEntry[] {
				new UpdateDescriptorEntry("1.2", 3 * 1024 * 1024), new UpdateDescriptorEntry("0.9", 10) });
		host.setVariable("sys.confirmedUpdateInstallation", Boolean.TRUE);
		host.setVariable("updateDescriptor", descriptor);
		UpdateDescriptorEntry entry = (UpdateDescriptorEntry) host.evaluate("I4jScript_Internal_232", null);
		host.setVariable("updateDescriptorEntry", entry);

		assertEquals("1.2", entry.getNewVersion());
		assertEquals(true, host.evaluate("I4jScript_Internal_205", null));
		assertEquals(false, host.evaluate("I4jScript_Internal_208", null));
		assertEquals(true, host.evaluate("I4jScript_Internal_233", null));
		assertEquals("1.2", host.evaluate("I4jScript_Internal_234", null));
		assertEquals("3.0 MB", host.evaluate("I4jScript_Internal_235", null));
	}

	@Test
	void uninstallConditions() throws Exception {
		ScriptHost host = host(null);
		host.setVariable("removeJres", Boolean.TRUE);
		host.setVariable("removeLicense", "true");
		assertEquals(true, host.evaluate("I4jScript_Internal_227", null));
		assertEquals(true, host.evaluate("I4jScript_Internal_230", null));
		assertEquals(false, host.evaluate("I4jScript_Internal_229", new File("jres")));
		assertEquals(true, host.evaluate("I4jScript_Internal_229", new File("lib")));
		host.uninstallForUpgrade = true;
		assertEquals(false, host.evaluate("I4jScript_Internal_228", null));
		assertEquals(false, host.evaluate("I4jScript_Internal_230", null));
	}

	@Test
	void screensAndClassPath() throws Exception {
		ScriptHost host = host(null);
		host.contentDirectory = dir.toFile();
		new File(dir.toFile(), "lib").mkdir();
		Files.write(dir.resolve("lib/a.jar"), new byte[0]);
		Files.write(dir.resolve("lib/notes.txt"), new byte[0]);
		assertEquals(true, host.evaluate("I4jScript_Internal_224", null));
		assertEquals(Arrays.asList(new File(dir.toFile(), "bin/install4j.jar"), new File(dir.toFile(), "lib/a.jar")), host.classPath);

		host.setVariable("licenseQuestion", Integer.valueOf(0));
		assertEquals(true, host.evaluate("I4jScript_Internal_223", null));
		host.console = true;
		assertEquals(false, host.evaluate("I4jScript_Internal_222", null));
		assertEquals(true, host.evaluate("I4jScript_Internal_206", null));
	}

	@Test
	void missingVariablesTakeTheScriptsOwnPath() throws Exception {
		ScriptHost host = host(null);
		assertEquals(false, host.evaluate("I4jScript_Internal_205", null));
		assertEquals(true, host.evaluate("I4jScript_Internal_216", null));
		assertEquals(false, host.evaluate("I4jScript_Internal_233", null));
		assertThrows(NullPointerException.class, () -> host.evaluate("I4jScript_Internal_223", null));
		assertThrows(NullPointerException.class, () -> host.evaluate("I4jScript_Internal_232", null));
		assertNull(host.getVariable("uninstallPrevious"));
	}
}
