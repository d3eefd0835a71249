package nz.co.zalnoren.hmsonline.web.jms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import nz.co.aldazo.hms2.client.stub.UpdateDownloadServer;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

/**
 * The HMS agent of HMS Online hands an UPDATE administration message that the HMS server put in the user's
 * mailbox to the updater (which asks the update site for the files it names), and goes on to the message after it.
 */
class Hms6AgentTest {

	private static String command(String command, String message) throws Exception {
		return TestServer.postSoap("/OnlineMessageService", null, "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><invoke>"
				+ "<zalnorenCommand><Command>" + command + "</Command><TimeStamp>20261210</TimeStamp></zalnorenCommand>"
				+ "<zalnorenUser><EDIAccountName>alice.test</EDIAccountName><Password>secret123</Password></zalnorenUser>" + message
				+ "</invoke></S:Body></S:Envelope>")[1];
	}

	@Test
	void updateMessageGoesToTheUpdater() throws Exception {
		TestServer.start();
		File site = Files.createTempDirectory("updatesite").toFile();
		new File(site, "9.9").mkdir();
		Files.write(new File(site, "9.9/commands.txt").toPath(), "CreateDirectory(%INSTALLATION_DIRECTORY%/x)\n".getBytes(StandardCharsets.ISO_8859_1));
		UpdateDownloadServer updateSite = new UpdateDownloadServer(site, 0);
		updateSite.start();
		CookieHandler.setDefault(new CookieManager());
		try {
			// the HMS server puts an UPDATE message in alice's mailbox
			Matcher broker = Pattern.compile("messaging.url=smqp://127.0.0.1:(\\d+)/").matcher(
					new String(Files.readAllBytes(new File(TestServer.getHmsHome(), "alice.profile").toPath()), StandardCharsets.ISO_8859_1));
			assertTrue(broker.find());
			String url = "http://127.0.0.1:" + updateSite.getPort() + "/9.9/commands.txt";
			MessageProxy update = new MessageProxy();
			update.setApplicationType("UPDATE");
			update.setSender("hms.server.updater");
			update.setRecipient("alice.test");
			update.setContent(("update-9.9|alice.test|HMS|9.9|6.4.6|44|" + url + ";" + url + ".sig|" + url + ";" + url + ".sig|true|false")
					.getBytes(StandardCharsets.ISO_8859_1));
			Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + broker.group(1)).createConnection("alice.test", "m-secret");
			Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
			ObjectMessage jms = session.createObjectMessage(update);
			session.createProducer(session.createQueue("alice.test")).send(jms);
			session.commit();
			connection.close();

			// then a message to alice, from alice
			String message = "<zalnorenMessage><sender><EDIAccount>alice.test</EDIAccount></sender><recipient>alice.test</recipient><messageID>5</messageID>"
					+ "<messageType><application>LAB</application></messageType><messageBody>aGVsbG8=</messageBody></zalnorenMessage>";
			command("openconnection", message);
			assertTrue(command("send", message).contains("<responseCode>200</responseCode>"));
			command("closeconnection", message);

			command("openconnection", message);
			String count = command("getmessagecount", message);
			assertTrue(count.contains("<messageBody>2</messageBody>"), count);
			String received = command("receive", message);
			assertTrue(received.contains("<application>LAB</application><standard/><version/><event/></messageType><encoding>Base64</encoding><messageBody>aGVsbG8=</messageBody>"), received);
			for (int i = 0; i < 300 && updateSite.getRanges().isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertFalse(updateSite.getRanges().isEmpty(), "the updater asks the update site for the update's files");
			command("closeconnection", message);
		} finally {
			CookieHandler.setDefault(null);
			updateSite.stop();
		}
	}
}
