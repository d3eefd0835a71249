package nz.co.zalnoren.hmsonline.web.sg;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
