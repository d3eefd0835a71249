package nz.co.zalnoren.hmsonline.web.sg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.junit.jupiter.api.Test;

class ReceiveSoapAttachmentServletTest {

	@Test
	void storesTheAttachmentsAndEchoesTheMessageWithoutThem() throws Exception {
		assertEquals("The server is running.", TestServer.get("/ReceiveSoapAttachment?browserTest")[1]);

		SOAPMessage request = MessageFactory.newInstance().createMessage();
		request.getSOAPBody().addBodyElement(request.getSOAPPart().getEnvelope().createName("send", "sg", "urn:submissionGateway"))
				.addTextNode("form");
		AttachmentPart attachment = request.createAttachmentPart("referral letter", "text/plain");
		attachment.setContentId("letter");
		request.addAttachmentPart(attachment);
		request.saveChanges();

		SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
		SOAPMessage response = connection.call(request, new URL(TestServer.url("/ReceiveSoapAttachment")));
		connection.close();

		assertEquals(0, response.countAttachments());
		assertEquals("form", response.getSOAPBody().getFirstChild().getTextContent());
		File folder = FileUtils.getFixedPath("./receivedSOAP");
		assertEquals("referral letter", new String(FileUtils.read(new File(folder, "letter.plain")), StandardCharsets.UTF_8));
		String signed = new String(FileUtils.read(new File(folder, "receivedSignedSoap.xml")), StandardCharsets.UTF_8);
		assertTrue(signed.contains("form"), signed);
		assertFalse(signed.contains("referral letter"), signed);
	}
}
