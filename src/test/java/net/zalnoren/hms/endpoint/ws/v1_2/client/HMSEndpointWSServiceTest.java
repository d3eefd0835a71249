package net.zalnoren.hms.endpoint.ws.v1_2.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.standard.StandardClientUI;
import nz.co.aldazo.hms2.client.standard.StandardConnectionManager;
import nz.co.aldazo.hms2.client.task.Task;
import nz.co.aldazo.hms2.client.task.TaskFactory;
import nz.co.aldazo.hms2.config.StandardConfiguration;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The HMS client deprocesses a received message of a message spec with interconnectwsenabled=true and a deprocess
 * URL: its interconnect message store hands the message through the outbound web service client to the launched
 * Message Exchange endpoint, which stores it in the send folder of the profile it takes the message for.
 */
class HMSEndpointWSServiceTest {

	@Test
	void aReceivedMessageIsDeprocessedThroughTheEndpoint() throws Exception {
		System.setProperty("hms.ui.disabled", "true");
		String endpoint = TestServer.url("/MessageExchange");
		UserProfile alice = SystemProfile.getUserProfileByName("alice");
		alice.setProfileSetting("messagespec.LAB.deprocessurl", endpoint);
		alice.setProfileSetting("messagespec.LAB.deprocessdirectory", "alice/deprocess");
		alice.setProfileSetting("messagespec.LAB.deprocesserrordirectory", "alice/deprocesserror");

		byte[] payload = "MSH|^~\\&|LAB|alice.test|LAB|bob.test|20261210||ORU^R01|2|P|2.4\r".getBytes();
		MessageProxy proxy = new MessageProxy();
		proxy.setMessageID(""); // left to the payload
		proxy.setApplicationType("LAB");
		proxy.setSender("alice.test");
		proxy.setRecipient("bob.test");
		proxy.setContent(payload);
		File receive = new File(TestServer.getHmsHome(), "alice/receive");
		receive.mkdirs();
		FileUtils.serialize(proxy, new File(receive, "lab.msg"));

		File send = new File(TestServer.getHmsHome(), "alice/send");
		int before = send.listFiles().length;
		TaskFactory factory = new TaskFactory(new StandardConfiguration(), new StandardConnectionManager());
		for (int type : new int[] { TaskFactory.TASK_OPEN_GCS_CONNECTION, TaskFactory.TASK_OPEN_MESSAGING_CONNECTION, TaskFactory.TASK_DEPROCESS }) {
			Task task = factory.getTask(type);
			task.setUI(new StandardClientUI(null, Client.Mode.ATTENDED));
			task.setActiveUserProfiles(new UserProfile[] { alice });
			task.perform();
		}

		assertEquals(0, receive.listFiles().length, "the received message is deprocessed");
		File[] files = send.listFiles((dir, name) -> name.startsWith("ws"));
		assertEquals(before + 1, send.listFiles().length);
		File newest = Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).get();
		MessageProxy received = (MessageProxy) FileUtils.deserialize(newest);
		assertEquals("alice.test", received.getSender());
		assertEquals("bob.test", received.getRecipient());
		assertArrayEquals(payload, received.getContent());
	}
}
