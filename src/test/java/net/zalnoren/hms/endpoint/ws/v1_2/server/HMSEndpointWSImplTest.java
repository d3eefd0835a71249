package net.zalnoren.hms.endpoint.ws.v1_2.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;
import java.util.GregorianCalendar;

import javax.xml.bind.JAXBContext;
import javax.xml.datatype.DatatypeFactory;

import net.zalnoren.hms.endpoint.ws.v1_2.Address;
import net.zalnoren.hms.endpoint.ws.v1_2.ApplicationErrorCode;
import net.zalnoren.hms.endpoint.ws.v1_2.ApplicationFault;
import net.zalnoren.hms.endpoint.ws.v1_2.Body;
import net.zalnoren.hms.endpoint.ws.v1_2.EmptyType;
import net.zalnoren.hms.endpoint.ws.v1_2.GetVersionResponseMessage;
import net.zalnoren.hms.endpoint.ws.v1_2.Header;
import net.zalnoren.hms.endpoint.ws.v1_2.MessageExchangeWS;
import net.zalnoren.hms.endpoint.ws.v1_2.MessageExchangeWSService;
import net.zalnoren.hms.endpoint.ws.v1_2.ProcessingId;
import net.zalnoren.hms.endpoint.ws.v1_2.SendRequestMessage;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Message Exchange 1.2 endpoint of the launched HMS Online, through a JAX-WS client.
 */
class HMSEndpointWSImplTest {

	private static final byte[] PAYLOAD = "MSH|^~\\&|LAB|alice.test|LAB|bob.test|20261210||ORU^R01|1|P|2.4\r".getBytes();

	private static MessageExchangeWS port;

	@BeforeAll
	static void connect() throws Exception {
		port = new MessageExchangeWSService(new URL(TestServer.url("/MessageExchange?wsdl"))).getMessageExchangeWSPort();
	}

	/** A message from alice.test to bob.test; the message id is left to the payload. */
	private static SendRequestMessage message(String messageType) throws Exception {
		Address sender = new Address();
		sender.setUniversalId("alice.test");
		sender.setUniversalIdType("HLKEDI");
		Address recipient = new Address();
		recipient.setUniversalId("bob.test");
		recipient.setUniversalIdType("HLKEDI");
		Header header = new Header();
		header.setSender(sender);
		header.setRecipient(recipient);
		header.setMessageId("");
		header.setMessageType(messageType);
		header.setCreationDateTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
		header.setProcessingId(ProcessingId.P);
		Body body = new Body();
		body.setValue(PAYLOAD);
		SendRequestMessage request = new SendRequestMessage();
		request.setHeader(header);
		request.setBody(body);
		return request;
	}

	private static File[] stored(File sendDirectory) {
		File[] files = sendDirectory.listFiles((dir, name) -> name.startsWith("ws"));
		return files == null ? new File[0] : files;
	}

	@Test
	void getVersionAnswersTheVersions() {
		GetVersionResponseMessage version = port.getVersion(new EmptyType());
		assertEquals("HMS", version.getApplication());
		assertEquals("6.4.6", version.getApplicationVersion());
		assertEquals("1.2", version.getInterfaceVersion());
	}

	@Test
	void sendStoresTheMessageInTheSendersSendDirectory() throws Exception {
		File send = new File(TestServer.getHmsHome(), "alice/send");
		int before = stored(send).length;

		port.send(message("urn:hms:lab"));

		File[] files = stored(send);
		assertEquals(before + 1, files.length);
		File newest = files[0];
		for (File file : files) {
			if (file.lastModified() > newest.lastModified()) {
				newest = file;
			}
		}
		MessageProxy proxy = (MessageProxy) FileUtils.deserialize(newest);
		assertEquals("LAB", proxy.getApplicationType());
		assertEquals("alice.test", proxy.getSender());
		assertEquals("bob.test", proxy.getRecipient());
		assertArrayEquals(PAYLOAD, proxy.getContent());
	}

	/** The rejected request is kept whole in the sender's send error folder. */
	@Test
	void unknownMessageTypeGivesValidationFail() throws Exception {
		ApplicationFault fault = assertThrows(ApplicationFault.class, () -> port.send(message("urn:hms:unknown")));
		assertEquals(ApplicationErrorCode.VALIDATIONFAIL, fault.getFaultInfo().getAppErrorCode());
		File[] rejected = new File(TestServer.getHmsHome(), "alice/senderror").listFiles((dir, name) -> name.startsWith("req"));
		assertEquals(1, rejected.length);
		SendRequestMessage kept = (SendRequestMessage) JAXBContext.newInstance(SendRequestMessage.class).createUnmarshaller().unmarshal(rejected[0]);
		assertEquals("urn:hms:unknown", kept.getHeader().getMessageType());
		assertArrayEquals(PAYLOAD, kept.getBody().getValue());
	}

	@Test
	void unavailableMessageStoreGivesTemporaryFail() throws Exception {
		File send = new File(TestServer.getHmsHome(), "alice/send");
		File away = new File(TestServer.getHmsHome(), "alice/send.away");
		assertEquals(true, send.renameTo(away));
		try {
			assertEquals(true, send.createNewFile());
			ApplicationFault fault = assertThrows(ApplicationFault.class, () -> port.send(message("urn:hms:lab")));
			assertEquals(ApplicationErrorCode.TEMPORARYFAIL, fault.getFaultInfo().getAppErrorCode());
		} finally {
			send.delete();
			away.renameTo(send);
		}
	}
}
