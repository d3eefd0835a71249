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

	@Test
	void wrongPassphraseAndMissingConnectionGiveTheCommandsFaults() throws Exception {
		String wrong = TestServer.postSoap("/OnlineMessageService", null, envelope("openConnection",
				"<zalnorenUser><EDIAccountName>alice.test</EDIAccountName><Password>wrong</Password></zalnorenUser>"))[1];
		assertTrue(wrong.contains("<faultstring>Authenticate user failed. reason: incorrect passphrase.</faultstring>"), wrong);

		String noSession = TestServer.postSoap("/OnlineMessageService", null, envelope("receive", ""))[1];
		assertTrue(noSession.contains("<faultstring>Failed to process the message. reason: No user session found.</faultstring>"), noSession);
	}
}
