package nz.co.aldazo.hms2.processor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import au.gov.garvolia.pki.TestCertificates;

import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;

import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.connection.global.response.LookupMessagingCapabilityResponse;
import nz.co.aldazo.hms2.connection.global.response.MessagingCapability;
import nz.co.aldazo.hms2.connection.global.response.ResponseType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

class MessageProcessorTest {

	@TempDir
	Path home;

	@Test
	void anOutgoingMessageIsProcessedAndDeprocessedBackToItsContent() throws Exception {
		for (String name : new String[] { "system.profile", "alice.profile", "bob.profile", "carol.profile" }) {
			Files.copy(MessageProcessorTest.class.getResourceAsStream("/nz/co/aldazo/hms2/home/" + name), home.resolve(name));
		}
		System.setProperty("hms.home", home.toString());
		char[] passphrase = "bob-secret".toCharArray();
		X509Certificate bobCertificate = TestCertificates.keyStore(home.resolve("bob/keys/cipher.p12").toFile(), "cipher", passphrase,
				"CN=bob.edi", "CN=bob.edi", 0).certificate;
		UserProfile alice = SystemProfile.getUserProfileByName("alice");
		UserProfile bob = SystemProfile.getUserProfileByName("bob");
		bob.setPassphrase(passphrase);

		// as ProcessTask: a proxy from the spec, then the spec's processor
		MessageSpec spec = alice.getMessageSpecManager().getMessageSpecByName("LAB");
		byte[] content = "MSH|^~\\&|LAB|alice|||20260101||ORU^R01|1|P|2.4\rOBX|1|ST|GLU||5.5|mmol/L".getBytes();
		MessageProxy proxy = new MessageProxy();
		proxy.setSender(alice.getMessaging().getMailbox());
		proxy.setApplicationType(spec.getApplicationType());
		proxy.setEncryptionEnabled(spec.isEncryptionEnabled());
		proxy.setCompressionEnabled(spec.isCompressionEnabled());
		proxy.setContent(content);
		MessageProcessor processor = alice.getMessageSpecManager().createMessageProcessor(spec);

		// the connection service tells how bob.edi receives: HMS encryption with its certificate
		MessagingCapability capability = MessagingCapability.makeJMSInstance("bob.edi", "LAB", bobCertificate);
		HttpServer gcs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> asked = new ArrayList<String>();
		gcs.createContext("/gcs/lookupcapability", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			asked.add(form);
			LookupMessagingCapabilityResponse response = new LookupMessagingCapabilityResponse();
			response.setResponseType(ResponseType.OKAY);
			response.getMessagingCapabilities().add(capability);
			XStream xstream = new XStream();
			xstream.alias("capabilityResponse", LookupMessagingCapabilityResponse.class);
			xstream.alias("capability", MessagingCapability.class);
			byte[] body = (form.contains("lookupAddress=bob.edi") ? xstream.toXML(response) : "<response/>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		gcs.start();
		try {
			SystemProfile.setProfileSetting(ConnectionClient.GCS_URL, "http://127.0.0.1:" + gcs.getAddress().getPort() + "/gcs");
			ConnectionClient connectionClient = new ConnectionClient();
			connectionClient.openConnection();
			processor.setConnectionClient(connectionClient);
			processor.process(proxy);
		} finally {
			gcs.stop(0);
		}
		assertEquals(1, asked.size());
		assertEquals("HMS", proxy.getEncryptionInterface());
		assertEquals("bob.edi", proxy.getRecipient());
		assertEquals(content.length, proxy.getUncompressedContentSize());
		assertFalse(Arrays.equals(content, proxy.getContent()));
		assertEquals(proxy.getContent().length, proxy.getContentSize());

		// as DeprocessTask: the received proxy, deprocessed by the recipient's spec processor
		MessageProxy received = (MessageProxy) FileUtils.deserialize(FileUtils.serialize(proxy));
		MessageSpec bobSpec = bob.getMessageSpecManager().getMessageSpecByType(received.getApplicationType());
		MessageProcessor bobProcessor = bob.getMessageSpecManager().createMessageProcessor(bobSpec);
		bobProcessor.deprocess(received);
		assertArrayEquals(content, received.getContent());
		assertEquals(3, received.getDeprocessedLevel());

		// the sender cannot open it: the key is not its own
		MessageProxy stolen = (MessageProxy) FileUtils.deserialize(FileUtils.serialize(proxy));
		alice.setPassphrase(passphrase);
		assertThrows(ProcessingException.class, () -> processor.deprocess(stolen));
	}
}
