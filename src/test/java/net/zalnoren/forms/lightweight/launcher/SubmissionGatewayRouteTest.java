package net.zalnoren.forms.lightweight.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import javax.xml.soap.MessageFactory;

import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.component.http.GenericSubmissionGatewayMarshaler;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.junit.jupiter.api.Test;

/**
 * A form submission of a session through the Submission Gateway of HMS Online, called in the Forms Director's
 * process, to the forms server behind it: the Forms Director signs the submission on with the session's mailbox
 * and, while the mailbox is logged on, its passphrase; once it is logged off the gateway refuses the sign-on.
 */
class SubmissionGatewayRouteTest {

	private static final String SEND = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
	        + "<sg:send xmlns:sg=\"urn:submissionGateway\"><sg:loginUser><sg:EDIAccountName>someone</sg:EDIAccountName></sg:loginUser>"
	        + "<sg:message><sg:recipient>quantum</sg:recipient><sg:messageID>FD1</sg:messageID><sg:messageType>"
	        + "<sg:application>FORMS</sg:application><sg:version>1.0</sg:version><sg:event>referral</sg:event></sg:messageType>"
	        + "<sg:encoding>literal</sg:encoding><sg:messageBody><r:referral xmlns:r=\"urn:example:referral\"><r:nhi>ABC1234</r:nhi>"
	        + "<r:reason>follow-up</r:reason></r:referral></sg:messageBody></sg:message></sg:send></S:Body></S:Envelope>";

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
		assertTrue(answer[1].contains("<sg:responseCode>200</sg:responseCode><sg:messageID>FD1</sg:messageID>"), answer[1]);
		String received = new String(Files.readAllBytes(new File(TestServer.getFormsFolder(), "FD1.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(received.contains(">ABC1234</r:nhi>"), received);

		SystemProfile.getUserProfileByMailbox("alice.test").setActive(false);
		String[] refused = FormsDirectorTestServer.send("POST", "/SubmissionGateway", cookie, "text/xml; charset=utf-8", SEND);
		assertTrue(refused[1].contains("<faultstring>Authenticate user failed"), refused[1]);
	}

	@Test
	void aSubmissionTypeOtherThanHisoOrAduroIsRefused() throws Exception {
		TestServer.start();
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("submissionType", "other");
		context.put("user", "alice.test");
		QuantumMessage message = new QuantumMessage();
		message.setContext(context);
		assertThrows(PipeExecutionException.class,
		        () -> new GenericSubmissionGatewayMarshaler().fromQuantumMessage(message, MessageFactory.newInstance().createMessage()));
	}
}
