package nz.co.zalnoren.hmsonline.web.hpac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.StringReader;
import java.util.Base64;

import nz.co.aldazo.hms2.security.KeyAndCertificate;
import nz.co.aldazo.hms2.security.UserAuthenticator;
import nz.co.zalnoren.hmsonline.startup.TestServer;
import nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage;
import nz.co.zalnoren.hmsonline.web.bean.MessageType;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.wssecurity.dsig.SoapSignerSimple;
import nz.co.zalnoren.hmsonline.web.wssecurity.util.DOMParserNS;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The HealthPAC request the agent sends: the template with the HL7 payload, the tracking header and the
 * user's WS-Security signature over the body.
 */
class RequestComposerTest {

	@Test
	void requestCarriesPayloadTrackingAndAValidSignature() throws Exception {
		TestServer.start();
		KeyAndCertificate key = new KeyAndCertificate(new UserAuthenticator().authenticate("alice.test", null, "secret123"));
		String hl7 = "MSH|^~\\&|PMS|alice.test|SA|HEALTHPAC|20261210||SAR^Z01|SA1|P|2.3.1\r";
		ZalnorenOnlineMessage message = new ZalnorenOnlineMessage();
		ZalnorenMessage body = new ZalnorenMessage();
		Sender sender = new Sender();
		sender.setEDIAccount("alice.test");
		body.setSender(sender);
		body.setRecipient("HEALTHPAC");
		body.setMessageID("SA1");
		body.setEncoding("Literal");
		body.setMessageBody(hl7);
		MessageType type = new MessageType();
		type.setApplication("SPECAUTH");
		body.setMessageType(type);
		message.setZalnorenMessage(body);
		// as the online message processor's validation leaves them
		message.getAttributes().put("messageID", "SA1");
		message.getAttributes().put("messageSize", hl7.length());

		String request = new RequestComposer().createRequest(message, key);

		Document doc = DOMParserNS.createBuilder().parse(new InputSource(new StringReader(request)));
		assertEquals(Base64.getEncoder().encodeToString(hl7.getBytes()),
				doc.getElementsByTagName("Payload").item(0).getTextContent());
		assertEquals("SA1", doc.getElementsByTagNameNS("*", "MessageID").item(0).getTextContent());
		// the signature matches the body; alice's certificate is no HealthPAC one, so a response signed so is not trusted
		assertEquals("The signing certificate is not in the HealthPAC trust store.", SoapSignerSimple.verify(doc).getMessage());

		doc.getElementsByTagName("Payload").item(0).setTextContent("changed");
		assertFalse(SoapSignerSimple.verify(doc).isValid());
	}
}
