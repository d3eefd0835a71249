package net.zalnoren.smd.hlkapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.JAXBContext;

import net.zalnoren.BadRequestException;
import net.zalnoren.smd.hlkapi.common.CompressableRequestEntity;
import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;
import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.Message;
import net.zalnoren.smd.hlkapi.messaging.OpenRequest;
import net.zalnoren.smd.hlkapi.messaging.SendMessageRequest;
import net.zalnoren.smd.hlkapi.registration.RegisterHpioCertResponse;
import net.zalnoren.smd.hlkapi.transformation.TransformRequest;
import net.zalnoren.util.Utils;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class HlkApiRequestsTest {

	@SuppressWarnings("unchecked")
	static <T> T roundTrip(T bean, boolean compress) throws Exception {
		JAXBContext context = JAXBContext.newInstance(bean.getClass());
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		context.createMarshaller().marshal(bean, xml);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		new CompressableRequestEntity(xml, xml.size(), "application/xml", compress).writeRequest(sent);
		byte[] body = sent.toByteArray();
		if (compress)
			body = IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(body)));
		return (T) context.createUnmarshaller().unmarshal(new ByteArrayInputStream(body));
	}

	@Test
	void signedOpenRequest() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		OpenRequest request = new OpenRequest();
		request.setEdiAccount("testedi");
		request.setSessionId("S1");
		request.setSignerAccount("signer");
		Utils.sign(request, keys.getPrivate());
		request.validate();

		OpenRequest received = roundTrip(request, false);
		Signature verifier = Signature.getInstance(Utils.SIGNATURE_ALGORITHM);
		verifier.initVerify(keys.getPublic());
		verifier.update(received.createSigningData());
		assertTrue(verifier.verify(received.getSignature()));

		OpenRequest unsigned = new OpenRequest();
		unsigned.setEdiAccount("testedi");
		unsigned.setSessionId("S1");
		unsigned.setSignerAccount("signer");
		assertThrows(BadRequestException.class, unsigned::validate);
	}

	@Test
	void messageSentCompressed() throws Exception {
		HmsMessage message = new HmsMessage();
		message.setContent("MSH|^~\\&|".getBytes("UTF-8"));
		message.setProperty(Message.PROPERTY_SENDER, "testedi");
		message.setProperty(Message.PROPERTY_COMPRESSION_ENABLED, Boolean.TRUE);
		SendMessageRequest request = new SendMessageRequest();
		request.setEdiAccount("testedi");
		request.setSessionId("S1");
		request.setMessage(message);
		request.validate();

		SendMessageRequest received = roundTrip(request, true);
		assertArrayEquals(message.getContent(), received.getMessage().getContent());
		assertEquals("testedi", received.getMessage().getProperty(Message.PROPERTY_SENDER));
		assertEquals("true", received.getMessage().getProperty(Message.PROPERTY_COMPRESSION_ENABLED));
	}

	@Test
	void transformationAndRegistration() throws Exception {
		TransformRequest request = new TransformRequest();
		request.setHmsMessage(new HmsMessage());
		BadRequestException noTransformer = assertThrows(BadRequestException.class, request::validate);
		assertTrue(noTransformer.getCause() instanceof IllegalArgumentException);
		request.setTransformerName("hl7-to-cda");
		request.validate();
		assertEquals("hl7-to-cda", roundTrip(request, false).getTransformerName());

		RegisterHpioCertResponse response = new RegisterHpioCertResponse();
		response.setCode(101);
		response.setHpio("8003620000000000");
		ResponseServiceImpl received = roundTrip(response, false);
		assertEquals(101, received.getCode());
		assertEquals("8003620000000000", ((RegisterHpioCertResponse) received).getHpio());
	}
}
