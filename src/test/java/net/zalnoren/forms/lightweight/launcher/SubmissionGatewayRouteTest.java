package net.zalnoren.forms.lightweight.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nz.co.aldazo.hms2.SystemProfile;

import org.junit.jupiter.api.Test;

/**
 * A form submission of a session through the Submission Gateway of HMS Online, called in the Forms Director's
 * process: the Forms Director signs the submission on with the session's mailbox and, while the mailbox is
 * logged on, its passphrase; once it is logged off the gateway refuses the sign-on.
 */
class SubmissionGatewayRouteTest {

	private static final String SEND = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
	        + "<sg:send xmlns:sg=\"urn:submissionGateway\"><sg:loginUser><sg:EDIAccountName>someone</sg:EDIAccountName></sg:loginUser>"
	        + "<sg:message><sg:recipient>bob.test</sg:recipient><sg:messageType><sg:application>FORMS</sg:application>"
	        + "<sg:version>1.0</sg:version><sg:event>submit</sg:event></sg:messageType>"
	        + "<sg:messageBody><form><name>Ann</name></form></sg:messageBody></sg:message></sg:send></S:Body></S:Envelope>";

	@Test
	void submissionOfASessionReachesTheSubmissionGateway() throws Exception {
		FormsDirectorTestServer.start();
		File page = new File(FormsDirectorTestServer.getFormsServerFolder(), "app/form.html");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), "form".getBytes(StandardCharsets.UTF_8));
		String[] form = FormsDirectorTestServer.send("GET", "/form.html?user=alice.test&password=secret123", null, null, null);
		assertEquals("form", form[1]);
		String cookie = form[2].split(";")[0];

		String[] answer = FormsDirectorTestServer.send("POST", "/SubmissionGateway", cookie, "text/xml; charset=utf-8", SEND);
		assertTrue(answer[1].contains(":Envelope"), answer[1]);
		assertFalse(answer[1].contains("Submission Gateway failed"), answer[1]);
		assertFalse(answer[1].contains("Unknown username") || answer[1].contains("Authenticate user failed"), answer[1]);

		SystemProfile.getUserProfileByMailbox("alice.test").setActive(false);
		String[] refused = FormsDirectorTestServer.send("POST", "/SubmissionGateway", cookie, "text/xml; charset=utf-8", SEND);
		assertTrue(refused[1].contains("<faultstring>Authenticate user failed"), refused[1]);
	}
}
