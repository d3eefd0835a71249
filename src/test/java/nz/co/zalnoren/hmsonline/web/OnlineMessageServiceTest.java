package nz.co.zalnoren.hmsonline.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The OnlineMessageService of the launched server refuses what its commands refuse, with the SOAP faults they
 * build.
 */
class OnlineMessageServiceTest {

	private static String envelope(String command, String user) {
		return "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><invoke>"
				+ "<zalnorenCommand><Command>" + command + "</Command><TimeStamp>20261210</TimeStamp></zalnorenCommand>" + user
				+ "<zalnorenMessage><sender><EDIAccount>alice.test</EDIAccount></sender><recipient>bob.test</recipient>"
				+ "<messageID>1</messageID><messageBody>x</messageBody></zalnorenMessage></invoke></S:Body></S:Envelope>";
	}

	/**
	 * A user opens a connection with the passphrase (GCS, certificates, JMS messaging), sends a message to the
	 * messaging server, and closes the connection.
	 */
	@Test
	void openSendAndClose() throws Exception {
		String user = "<zalnorenUser><EDIAccountName>alice.test</EDIAccountName><Password>secret123</Password></zalnorenUser>";
		String message = "<zalnorenMessage><sender><EDIAccount>alice.test</EDIAccount></sender><recipient>alice.test</recipient><messageID>7</messageID>"
				+ "<messageType><application>LAB</application><standard>HL7</standard><version>2.4</version><event>ORU^R01</event></messageType>"
				+ "<messageBody>aGVsbG8=</messageBody></zalnorenMessage>";
		String opened = TestServer.postSoap("/OnlineMessageService", null, envelope("openconnection", user).replaceFirst("<zalnorenMessage>.*</zalnorenMessage>", message))[1];
		assertTrue(opened.contains("<messageBody>connection opened</messageBody>"), opened);
		String sent = TestServer.postSoap("/OnlineMessageService", null, envelope("send", user).replaceFirst("<zalnorenMessage>.*</zalnorenMessage>", message))[1];
		assertTrue(sent.contains("<messageID>7</messageID><responseCode>200</responseCode></response><messageBody>Message has been successfully sent</messageBody>"), sent);
		String closed = TestServer.postSoap("/OnlineMessageService", null, envelope("closeconnection", user))[1];
		assertTrue(closed.contains("<messageBody>Connection Closed</messageBody>"), closed);
	}

	@Test
	void wrongPassphraseAndMissingConnectionGiveTheCommandsFaults() throws Exception {
		String wrong = TestServer.postSoap("/OnlineMessageService", null, envelope("openConnection",
				"<zalnorenUser><EDIAccountName>alice.test</EDIAccountName><Password>wrong</Password></zalnorenUser>"))[1];
		assertTrue(wrong.contains("<faultstring>Authenticate user failed. reason: incorrect passphrase.</faultstring>"), wrong);

		String noSession = TestServer.postSoap("/OnlineMessageService", null, envelope("receive", ""))[1];
		assertTrue(noSession.contains("<faultstring>Failed to process the message. reason: No user session found.</faultstring>"), noSession);
	}
}
