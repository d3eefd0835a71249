package nz.co.zalnoren.hmsonline.web.sg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.junit.jupiter.api.Test;

class SubmissionGatewayTest {

	private static String validate(String password) throws Exception {
		return TestServer.postSoap("/SubmissionGateway", "\"urn:#validateAccount\"",
				"<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><sg:validateAccount xmlns:sg=\"urn:submissionGateway\">"
						+ "<sg:EDIAccountName>alice.test</sg:EDIAccountName><sg:Password>" + password + "</sg:Password>"
						+ "</sg:validateAccount></S:Body></S:Envelope>")[1];
	}

	@Test
	void getVersionAndValidateAccount() throws Exception {
		String version = TestServer.postSoap("/SubmissionGateway", "\"urn:#getVersion\"",
				"<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><sg:getVersion xmlns:sg=\"urn:submissionGateway\"/></S:Body></S:Envelope>")[1];
		assertTrue(version.contains("<sg:product>ZalnoRen Quantum Submission Gateway</sg:product><sg:version>2.1</sg:version>"), version);
		assertTrue(validate("secret123").contains(">true</sg:validateAccountResponse>"));
		assertTrue(validate("wrong").contains(">false</sg:validateAccountResponse>"));
	}

	private static String sendReferral(String messageId, String nhi) throws Exception {
		return TestServer.postSoap("/SubmissionGateway", "\"urn:#send\"",
				"<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><sg:send xmlns:sg=\"urn:submissionGateway\">"
						+ "<sg:loginUser><sg:EDIAccountName>alice.test</sg:EDIAccountName><sg:password>secret123</sg:password></sg:loginUser>"
						+ "<sg:message><sg:recipient>quantum</sg:recipient><sg:messageID>" + messageId + "</sg:messageID>"
						+ "<sg:messageType><sg:application>FORMS</sg:application><sg:version>1.0</sg:version><sg:event>referral</sg:event></sg:messageType>"
						+ "<sg:encoding>literal</sg:encoding><sg:messageBody><r:referral xmlns:r=\"urn:example:referral\"><r:nhi>" + nhi
						+ "</r:nhi><r:reason>follow-up</r:reason></r:referral></sg:messageBody></sg:message></sg:send></S:Body></S:Envelope>")[1];
	}

	/** The form goes through the forms carrier (password removed, signed by the user) to the forms server. */
	@Test
	void sendRelaysTheSignedFormToTheFormsServer() throws Exception {
		String response = sendReferral("F1", "ABC1234");
		assertTrue(response.contains("<sg:responseCode>200</sg:responseCode><sg:messageID>F1</sg:messageID>"), response);
		String received = FileUtils.readFileToString(new File(TestServer.getFormsFolder(), "F1.xml"), StandardCharsets.UTF_8);
		assertTrue(received.contains(">ABC1234</r:nhi>"), received);
		assertTrue(received.contains("SignatureValue"), received);
		assertFalse(received.contains("secret123"), received);

		// the HISO gateway: the generic carrier sends to the submission path the request names
		response = TestServer.postSoap("/HisoSubmissionGateway", "\"urn:#send\"",
				"<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
						+ "<h:send xmlns:h=\"http://www.hiso.govt.nz/10014.2/1.0/submissionGateway\"><h:sendingApplication>PMS</h:sendingApplication>"
						+ "<h:senderAccount>alice.test</h:senderAccount><h:senderPassword>secret123</h:senderPassword><h:messageId>H1</h:messageId>"
						+ "<h:submissionPath>/quantum/hiso</h:submissionPath><h:dataContainer><h:formMetaData><h:formEngineId>E1</h:formEngineId>"
						+ "<h:formDefinitionId>referral</h:formDefinitionId><h:formDefinitionVersion>1.0</h:formDefinitionVersion>"
						+ "<h:recipientAccount>quantum</h:recipientAccount></h:formMetaData><h:submittedData><r:referral xmlns:r=\"urn:example:referral\">"
						+ "<r:nhi>XYZ9876</r:nhi><r:reason>follow-up</r:reason></r:referral></h:submittedData></h:dataContainer></h:send></S:Body></S:Envelope>")[1];
		assertTrue(response.contains("<sg:responseCode>200</sg:responseCode><sg:messageID>H1</sg:messageID>"), response);
		received = FileUtils.readFileToString(new File(TestServer.getFormsFolder(), "H1.xml"), StandardCharsets.UTF_8);
		assertTrue(received.contains(">XYZ9876</r:nhi>") && received.contains("SignatureValue"), received);
		assertFalse(received.contains("secret123"), received);
	}

	@Test
	void invalidFormGivesTheValidationFault() throws Exception {
		String response = sendReferral("F2", "12");
		assertTrue(response.contains("Failed to process the request."), response);
		assertTrue(response.contains("The form referral is not valid"), response);
		assertFalse(new File(TestServer.getFormsFolder(), "F2.xml").exists());
	}
}
