package com.ixtero.forms.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.pageflow.PageFlowEngine;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.RetrievalEngine;
import com.ixtero.forms.api.submission.transport.TransportConnection;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.engine.configuration.ConfigurationRepository;
import com.ixtero.forms.engine.configuration.XMLFileLoader;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;
import com.ixtero.forms.engine.pageflow.PageFlowRepository;
import com.ixtero.forms.engine.pageflow.QFormsPageFlowEngine;
import com.ixtero.forms.engine.pageflow.nextpage.Forward;
import com.ixtero.forms.engine.pageflow.nextpage.NextForm;
import com.ixtero.forms.engine.pageflow.nextpage.RawContent;
import com.ixtero.forms.engine.pageflow.nextpage.Redirection;
import com.ixtero.forms.engine.retrieval.QFormsRetrievalEngine;
import com.ixtero.forms.engine.retrieval.form.DefaultFormRequestFactory;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipelineConfigurationRepository;
import com.ixtero.forms.engine.retrieval.repository.QFileFormRepository;
import com.ixtero.forms.engine.submission.transports.MinimumLLPTCPClientTransport;
import com.ixtero.forms.engine.transformer.QFormsTransformationEngine;
import com.ixtero.forms.engine.transformer.TransformationEngine;
import com.ixtero.forms.engine.transformer.TransformationEngineConfigurationLoader;
import com.ixtero.forms.engine.transformer.transformers.XSLTTransformer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The forms engines built from the shipped XML configuration, wired as QFormsProvider wires them. */
class FormsEnginesTest {

	static TransformationEngine transforms;
	static RetrievalEngine retrieval;
	static PageFlowEngine pageFlow;

	@BeforeAll
	static void start() throws Exception {
		QFormsProviderConfiguration configuration = new QFormsProviderConfiguration();
		ParameterSet t = configuration.getTransformationRepositoryConfiguration();
		transforms = new QFormsTransformationEngine(new TransformationEngineConfigurationLoader().load(
				XMLFileLoader.getNamespace(t.getProperty(ConfigurationRepository.NAMESPACE)),
				XMLFileLoader.getSchema(t.getProperty(ConfigurationRepository.SCHEMA)),
				XMLFileLoader.getDirectory(t.getProperty(ConfigurationRepository.DIRECTORY)), true));
		retrieval = new QFormsRetrievalEngine(new PipelineConfigurationRepository(configuration.getPipelineRepositoryConfiguration(), null),
				new QFileFormRepository(configuration.getFormRepositoryConfiguration(), transforms, new HashMap(), null),
				transforms, new HashMap(), null);
		pageFlow = new QFormsPageFlowEngine(new PageFlowRepository(configuration.getPageFlowRepositoryConfiguration(), null), new HashMap());
	}

	private static XMLContent xml(String text) throws FormsException {
		try {
			return new DefaultXMLContentFactory().createXMLContent(text);
		} catch (com.ixtero.forms.api.configuration.ConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Form patientForm(Map context) throws Exception {
		Map data = new HashMap();
		data.put("gp", xml("<gp>Dr Who</gp>"));
		return retrieval.getForm(new DefaultFormRequestFactory().createFormRequest("jane", null, "s1",
				"patientDetails", null, "patientDetails", context, data));
	}

	private static Map patient() {
		Map context = new HashMap();
		context.put("nhi", "ABC1234");
		context.put("name", "Jane Doe");
		return context;
	}

	@Test
	void retrievesFormThroughPipelineAndItsDatasources() throws Exception {
		Form form = patientForm(patient());
		XMLContent content = (XMLContent) form.getContent();
		assertEquals("ABC1234", content.getFieldValue("//patient/nhi"));
		assertEquals("Jane Doe", content.getFieldValue("//patient/name"));
		assertEquals("Dr Who", content.getFieldValue("//patient/gp"));
		assertEquals("ABC1234", form.getContext().get("patientNhi"));
	}

	@Test
	void retrievalFailsWhenARequiredColumnIsMissing() {
		Map context = new HashMap();
		context.put("name", "Jane Doe");
		FormsException e = assertThrows(FormsException.class, () -> patientForm(context));
		assertTrue(e.getMessage().contains("patientDetails"), e.getMessage());
	}

	/** Reads one MLLP frame (0x0b ... 0x1c 0x0d). */
	private static String readFrame(InputStream in) throws Exception {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		assertEquals(0x0b, in.read());
		int b;
		while ((b = in.read()) != 0x1c) {
			message.write(b);
		}
		assertEquals(0x0d, in.read());
		return message.toString("UTF-8");
	}

	private static ParameterSet mllp(int port) {
		Map params = new HashMap();
		params.put("host", "127.0.0.1");
		params.put("port", String.valueOf(port));
		return new ParameterSet(params);
	}

	@Test
	void sendsFormAsHL7OverMLLP() throws Exception {
		Map params = new HashMap();
		params.put("stylesheet", "transforms/patientToHL7.xsl");
		Content hl7 = new XSLTTransformer(new ParameterSet(params)).transform(patientForm(patient()).getContent(), new HashMap());
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String[] received = new String[1];
			Thread peer = new Thread(() -> {
				try (Socket s = listener.accept()) {
					received[0] = readFrame(s.getInputStream());
					OutputStream out = s.getOutputStream();
					out.write(0x0b);
					out.write("MSH|^~\\&|PEER|||||ACK|1|P|2.4\rMSA|AA|1\r".getBytes(StandardCharsets.UTF_8));
					out.write(new byte[] { 0x1c, 0x0d });
					out.flush();
				} catch (Exception e) {
					received[0] = e.toString();
				}
			});
			peer.start();
			TransportConnection connection = new MinimumLLPTCPClientTransport(mllp(listener.getLocalPort())).getConnection();
			Content reply = connection.send(hl7);
			connection.close();
			peer.join(5000);
			assertEquals("MSH|^~\\&|FORMS|||||ADT^A08|1|P|2.4\rPID|||ABC1234||Jane Doe\rPD1||||Dr Who\r", received[0]);
			assertTrue(reply.toString().contains("MSA|AA|1"));
		}
	}

	@Test
	void transportFailureGivesTransportException() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		MinimumLLPTCPClientTransport transport = new MinimumLLPTCPClientTransport(mllp(port));
		assertThrows(TransportException.class, () -> transport.getConnection());
	}

	@Test
	void pageFlowGivesNextPageForResponseCode() throws Exception {
		Map context = new HashMap();
		context.put("patientNhi", "ABC1234");
		assertEquals("/forms/done.jsp", ((Forward) pageFlow.getNextPage("patientDetails", "accepted", context)).getPath());

		NextForm review = (NextForm) pageFlow.getNextPage("patientDetails", "review", context);
		assertEquals("patientReview", review.getWorkflowId());
		assertEquals("ABC1234", review.getRequestParameters().get("nhi"));
		assertEquals("review", review.getRequestParameters().get("mode"));

		assertEquals("/forms/error.jsp", ((Redirection) pageFlow.getNextPage("patientDetails", "rejected", context)).getURL());

		context.put("submission-response", xml("<ack/>"));
		RawContent raw = (RawContent) pageFlow.getNextPage(null, "rejected", context);
		assertEquals("text/xml", raw.getContentType());
		assertEquals(context.get("submission-response"), raw.content());
	}
}
