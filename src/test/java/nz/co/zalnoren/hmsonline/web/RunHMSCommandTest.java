package nz.co.zalnoren.hmsonline.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.junit.jupiter.api.Test;

/**
 * runhms runs the HMS client's start script in the HMS home (HMS.bin on Linux, as the client ships it), which
 * starts the client's launcher for the user, and the client runs at once.
 */
class RunHMSCommandTest {

	@Test
	void runhmsStartsTheClientForTheUser() throws Exception {
		TestServer.start();
		File home = TestServer.getHmsHome();
		// an installed client: its start script, its jars (here one naming the test's class path), its settings
		File script = new File(home, "HMS.bin");
		Files.copy(new File(getClass().getResource("/hms/HMS.bin").toURI()).toPath(), script.toPath());
		assertTrue(script.setExecutable(true));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			classPath.append(new File(entry).toURI()).append(' ');
		}
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString());
		new File(home, "lib").mkdir();
		new JarOutputStream(new FileOutputStream(new File(home, "lib/hms.jar")), manifest).close();
		Files.write(new File(home, "HMS.vmoptions").toPath(), "-Dhms.ui.disabled=true\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(home, "system.profile").toPath(), ("\napplication=nz.co.aldazo.hms2.client.standard.StandardClient\nrun.mode=UNATTENDED\n"
				+ "log.event.path=logs/event.log\nlog.error.path=logs/error.log\nlog.debug.path=logs/debug.log\n").getBytes(StandardCharsets.ISO_8859_1),
				StandardOpenOption.APPEND);

		String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><invoke>"
				+ "<zalnorenCommand><Command>runhms</Command><TimeStamp>20261210</TimeStamp></zalnorenCommand>"
				+ "<zalnorenUser><EDIAccountName>alice.test</EDIAccountName><Password>secret123</Password></zalnorenUser>"
				+ "<zalnorenMessage><sender><EDIAccount>alice.test</EDIAccount></sender><recipient>alice.test</recipient>"
				+ "<messageID>9</messageID><messageBody>x</messageBody></zalnorenMessage></invoke></S:Body></S:Envelope>";
		String ran = TestServer.postSoap("/OnlineMessageService", null, envelope)[1];
		assertTrue(ran.contains("<messageBody>Zalnoren HMS is invoked</messageBody>"), ran);

		File eventLog = new File(home, "logs/event.log");
		try {
			String events = "";
			for (int i = 0; i < 300 && !events.contains("Run now"); i++) {
				Thread.sleep(100);
				events = eventLog.exists() ? new String(Files.readAllBytes(eventLog.toPath()), StandardCharsets.ISO_8859_1) : "";
			}
			assertTrue(events.contains("Initialized HMS client 6.4.6") && events.contains("Run now"), events);
		} finally {
			ProcessHandle.current().children().filter(child -> child.info().commandLine().orElse("").contains("startup.Launcher"))
					.forEach(ProcessHandle::destroy);
		}
	}
}
