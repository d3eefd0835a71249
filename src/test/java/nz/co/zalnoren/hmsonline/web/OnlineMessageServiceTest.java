package nz.co.zalnoren.hmsonline.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;

import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The OnlineMessageService of the launched server refuses what its commands refuse, with the SOAP faults they
 * build.
 */
class OnlineMessageServiceTest {

	/** Each test is a client that keeps the session cookie it is given. */
	@BeforeEach
	void keepCookies() {
		CookieHandler.setDefault(new CookieManager());
	}

	@AfterEach
	void dropCookies() {
		CookieHandler.setDefault(null);
	}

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

	/**
	 * A message sent to a mailbox is counted there when its user connects again, and received, deprocessed.
	 */
	@Test
	void sentMessageIsCountedAndReceived() throws Exception {
		String user = "<zalnorenUser><EDIAccountName>alice.test</EDIAccountName><Password>secret123</Password></zalnorenUser>";
		String message = "<zalnorenMessage><sender><EDIAccount>alice.test</EDIAccount></sender><recipient>alice.test</recipient><messageID>8</messageID>"
				+ "<messageType><application>LAB</application><standard>HL7</standard><version>2.4</version><event>ORU^R01</event></messageType>"
				+ "<messageBody>aGVsbG8gYWxpY2U=</messageBody></zalnorenMessage>";
		// what earlier tests left in the mailbox goes first
		command("openconnection", user, message);
		while (!command("receive", user, message).contains("<messageBody>No message found.</messageBody>")) {
		}
		command("closeconnection", user, message);

		command("openconnection", user, message);
		assertTrue(command("send", user, message).contains("<responseCode>200</responseCode>"));
		command("closeconnection", user, message);

		command("openconnection", user, message);
		String count = command("getmessagecount", user, message);
		assertTrue(count.contains("<messageBody>1</messageBody>"), count);
		String received = command("receive", user, message);
		assertTrue(received.contains("<sender><EDIAccount>alice.test</EDIAccount>"), received);
		assertTrue(received.contains("<application>LAB</application>"), received);
		assertTrue(received.contains("<encoding>Base64</encoding><messageBody>aGVsbG8gYWxpY2U=</messageBody>"), received);
		command("closeconnection", user, message);
	}

	private static String command(String command, String user, String message) throws Exception {
		return TestServer.postSoap("/OnlineMessageService", null, envelope(command, user).replaceFirst("<zalnorenMessage>.*</zalnorenMessage>", message))[1];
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
