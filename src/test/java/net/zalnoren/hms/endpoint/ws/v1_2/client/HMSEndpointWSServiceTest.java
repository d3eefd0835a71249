package net.zalnoren.hms.endpoint.ws.v1_2.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import net.zalnoren.hms.endpoint.ws.IHMSEndpointMessageConverter;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointMessageHandler;
import net.zalnoren.hms.endpoint.ws.IHMSEndpointWSService;
import net.zalnoren.hms.endpoint.ws.InterconnectMessageStore;
import net.zalnoren.hms.endpoint.ws.WSClassFactory;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The HMS client's interconnect message store hands a message to the launched Message Exchange endpoint
 * through the outbound web service client, set up from the message spec as the client's tasks do.
 */
class HMSEndpointWSServiceTest {

	@Test
	void interconnectMessageStoreSendsTheMessageToTheEndpoint() throws Exception {
		URL endpoint = new URL(TestServer.url("/MessageExchange?wsdl"));
		UserProfile alice = SystemProfile.getUserProfileByName("alice");
		MessageSpec spec = alice.getMessageSpecManager().getMessageSpecByType("LAB");

		InterconnectMessageStore store = new InterconnectMessageStore(alice);
		WSClassFactory factory = WSClassFactory.getInstance();
		store.setIHMSEndpointMessageConverter((IHMSEndpointMessageConverter) factory.getClassInstance(spec.getClassnameConverter()));
		store.setIHMSEndpointWSService((IHMSEndpointWSService) factory.getClassInstance(spec.getClassnameWSEndpoint()));
		IHMSEndpointMessageHandler handler = (IHMSEndpointMessageHandler) factory.getClassInstance(spec.getClassnameMessageHandler());
		handler.setIHMSEndpointMessageConverter(store.getIHMSEndpointMessageConverter());
		handler.setConnectionClient(new ConnectionClient());
		store.setIHMSEndpointMessageHandler(handler);

		byte[] payload = "MSH|^~\\&|LAB|alice.test|LAB|bob.test|20261210||ORU^R01|2|P|2.4\r".getBytes();
		MessageProxy proxy = new MessageProxy();
		proxy.setMessageID("");
		proxy.setApplicationType("LAB");
		proxy.setSender("alice.test");
		proxy.setRecipient("bob.test");
		proxy.setContent(payload);

		File send = new File(TestServer.getHmsHome(), "alice/send");
		int before = send.listFiles().length;
		store.store(proxy, store.convertToURL(endpoint.toString(), "message"));

		File[] files = send.listFiles((dir, name) -> name.startsWith("ws"));
		assertEquals(before + 1, send.listFiles().length);
		File newest = Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).get();
		MessageProxy received = (MessageProxy) FileUtils.deserialize(newest);
		assertEquals("alice.test", received.getSender());
		assertEquals("bob.test", received.getRecipient());
		assertArrayEquals(payload, received.getContent());
	}
}
