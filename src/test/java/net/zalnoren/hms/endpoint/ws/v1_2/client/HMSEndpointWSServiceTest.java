package net.zalnoren.hms.endpoint.ws.v1_2.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXB;

import net.zalnoren.hms.endpoint.ws.v1_2.SendRequestMessage;
import net.zalnoren.hms.endpoint.ws.v1_2.stub.ApplicationEndpoint;
import nz.co.aldazo.hms2.client.standard.TestHome;
import nz.co.aldazo.hms2.messaging.MessageProxy;

import org.junit.jupiter.api.Test;

/**
 * bob's client, started through the Launcher, receives a LAB message alice sent; its message spec has
 * interconnectwsenabled=true and a deprocess URL, so the message is handed through the outbound web service client
 * (JAX-WS, whose configuration needs the package annotations of the classes the Launcher loads) to the application's
 * Message Exchange endpoint, with its own message ID.
 */
class HMSEndpointWSServiceTest {

	@Test
	void aReceivedMessageIsDeprocessedThroughTheEndpoint() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		TestHome home = new TestHome("ipc.port=" + socket.getLocalPort() + "\n", 1);
		socket.close();
		File kept = new File(home.dir, "endpoint");
		ApplicationEndpoint endpoint = new ApplicationEndpoint(kept);
		socket = new ServerSocket(0);
		String url = "http://127.0.0.1:" + socket.getLocalPort() + "/MessageExchange";
		socket.close();
		endpoint.publish(url);
		Process bob = null;
		try {
			String lab = "messagespec.LAB.";
			Files.write(new File(home.dir, "bob.profile").toPath(), (lab + "interconnectwsenabled=true\n" + lab + "deprocessurl=" + url + "\n" + lab
				+ "messagespecuri=urn:hms:lab\n" + lab + "classnameconverter=net.zalnoren.hms.endpoint.ws.v1_2.EndpointMessageConverter\n" + lab
				+ "classnamewsendpoint=net.zalnoren.hms.endpoint.ws.v1_2.client.HMSEndpointWSService\n" + lab
				+ "classnamemessagehandler=net.zalnoren.hms.endpoint.ws.v1_2.EndpointMessageHandler\n").getBytes(StandardCharsets.ISO_8859_1),
				StandardOpenOption.APPEND);

			byte[] payload = "MSH|^~\\&|LAB|alice.edi|LAB|bob.edi|20261210||ORU^R01|2|P|2.4\r".getBytes(StandardCharsets.ISO_8859_1);
			MessageProxy proxy = new MessageProxy();
			proxy.setMessageID("alice-lab-1");
			proxy.setApplicationType("LAB");
			proxy.setSender("alice.edi");
			proxy.setRecipient("bob.edi");
			proxy.setContent(payload);
			home.queue(proxy);

			bob = home.launch("bob");
			File failed = new File(home.dir, "bob/lab/deprocesserror");
			for (int i = 0; i < 1200 && kept.list().length == 0 && failed.list().length == 0 && bob.isAlive(); i++) {
				Thread.sleep(100);
			}

			File[] files = kept.listFiles();
			assertEquals(1, files.length, "the endpoint keeps the message; error log: " + read(new File(home.dir, "logs/error.log")));
			SendRequestMessage request = JAXB.unmarshal(files[0], SendRequestMessage.class);
			assertEquals("alice-lab-1", request.getHeader().getMessageId());
			assertEquals("alice.edi", request.getHeader().getSender().getNamespaceId());
			assertEquals("bob.edi", request.getHeader().getRecipient().getNamespaceId());
			assertArrayEquals(payload, request.getBody().getValue());
			assertEquals(0, new File(home.dir, "bob/lab/deprocess").list().length);
		} finally {
			if (bob != null) {
				bob.destroy();
				bob.waitFor(30, TimeUnit.SECONDS);
			}
			endpoint.stop();
			home.stop();
		}
	}

	private static String read(File file) throws Exception {
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
	}
}
