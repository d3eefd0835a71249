package nz.co.aldazo.hms2.messaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.server.MessagingBroker;

class JmsMessagingTest {

	@TempDir
	Path home;

	private final MessagingBroker broker = new MessagingBroker("alice.edi:a-secret", "bob.edi:b-secret");

	@AfterEach
	void stop() throws Exception {
		broker.stop();
	}

	private UserProfile profile(String name, int port, String password) {
		UserProfile profile = SystemProfile.getUserProfileByName(name);
		profile.setProfileSetting(Messaging.URL, "smqp://127.0.0.1:" + port + "/timeout=10000");
		profile.setProfileSetting(Messaging.CONTEXT_FACTORY, "com.swiftmq.jndi.InitialContextFactoryImpl");
		profile.setProfileSetting(Messaging.CONNECTION_FACTORY, "ConnectionFactory");
		profile.setProfileSetting(Messaging.PASSWORD, password);
		return profile;
	}

	@Test
	void aMessageGoesFromOneMailboxToTheOtherThroughTheSwiftMqJndiPath() throws Exception {
		for (String name : new String[] { "system.profile", "alice.profile", "bob.profile", "carol.profile" }) {
			Files.copy(JmsMessagingTest.class.getResourceAsStream("/nz/co/aldazo/hms2/home/" + name), home.resolve(name));
		}
		System.setProperty("hms.home", home.toString());
		int port = broker.start(0);
		IMessaging alice = profile("alice", port, "a-secret").getMessaging();
		IMessaging bob = profile("bob", port, "b-secret").getMessaging();
		alice.openConnection();
		bob.openConnection();

		MessageProxy proxy = new MessageProxy();
		proxy.setSender("alice.edi");
		proxy.setRecipient("bob.edi");
		proxy.setContent(new byte[] { 1, 2, 3 });
		ObjectMessage message = alice.createObjectMessage();
		proxy.toMessage(message);
		alice.sendMessage(message, "bob.edi");
		assertNull(bob.receiveMessage(300), "not committed yet");
		alice.commitSend();

		Message received = bob.receiveMessage(5000);
		bob.rollbackRecv();
		received = bob.receiveMessage(5000);
		MessageProxy got = new MessageProxy();
		got.fromMessage(received);
		bob.commitRecv();
		assertEquals(proxy.getMessageID(), got.getMessageID());
		assertArrayEquals(new byte[] { 1, 2, 3 }, got.getContent());
		assertNull(bob.receiveMessage(300));
		alice.closeConnection();
		bob.closeConnection();

		IMessaging intruder = profile("bob", port, "wrong").getMessaging();
		assertThrows(ConnectionException.class, intruder::openConnection);
	}
}
