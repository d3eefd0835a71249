package com.ixtero.forms.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.pageflow.NextPage;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.FormRequest;
import com.ixtero.forms.api.submission.FormSubmissionResult;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.engine.cache.ConfigCacheManager;
import com.ixtero.forms.engine.pageflow.nextpage.Forward;
import com.ixtero.forms.engine.pageflow.nextpage.NextForm;
import com.ixtero.forms.engine.pageflow.nextpage.RawContent;
import com.ixtero.forms.engine.pageflow.nextpage.Redirection;
import com.ixtero.forms.engine.submission.SubmissionException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The forms engine built from its shipped XML configuration, as a caller builds it. */
class QFormsProviderTest {

	static QFormsProvider provider;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		provider = new QFormsProvider(new QFormsProviderConfiguration(), new ConfigCacheManager(false), new PreLoadedConfigurations());
	}

	private XMLContent xml(String text) throws FormsException {
		return (XMLContent) provider.getXMLDocumentFactory().createXMLContent(text);
	}

	private Form patientForm(Map context) throws Exception {
		Map data = new HashMap();
		data.put("gp", xml("<gp>Dr Who</gp>"));
		FormRequest request = provider.getFormRequestFactory().createFormRequest("jane", null, "s1",
				"patientDetails", null, "patientDetails", context, data);
		return provider.getRetrievalEngine().getForm(request);
	}

	@Test
	void retrievesFormThroughPipelineAndItsDatasources() throws Exception {
		Map context = new HashMap();
		context.put("nhi", "ABC1234");
		context.put("name", "Jane Doe");
		Form form = patientForm(context);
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

	/** The engine with its stacks read from the given directory. */
	private QFormsProvider withStacks(Path stacks) throws Exception {
		return new QFormsProvider(new QFormsProviderConfiguration() {
			@Override
			public ParameterSet getStackRepositoryConfiguration() throws com.ixtero.forms.api.configuration.ConfigurationException {
				Map map = new HashMap(super.getStackRepositoryConfiguration().map());
				map.put("directory", stacks.toString());
				return new ParameterSet(map);
			}
		}, new ConfigCacheManager(false), new PreLoadedConfigurations());
	}

	private QFormsProvider hl7Stack(int port) throws Exception {
		String stack;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("stacks/patientHL7.xml")) {
			stack = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Path stacks = Files.createDirectories(dir.resolve("stacks"));
		Files.write(stacks.resolve("patientHL7.xml"), stack.replace("2575", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
		return withStacks(stacks);
	}

	private XMLContent filledForm() throws Exception {
		Map context = new HashMap();
		context.put("nhi", "ABC1234");
		context.put("name", "Jane Doe");
		return (XMLContent) patientForm(context).getContent();
	}

	/** Reads one MLLP frame (0x0b ... 0x1c 0x0d). */
	private static String readFrame(InputStream in) throws Exception {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		int b = in.read();
		assertEquals(0x0b, b);
		while ((b = in.read()) != 0x1c) {
			message.write(b);
		}
		assertEquals(0x0d, in.read());
		return message.toString("UTF-8");
	}

	@Test
	void submitsFormAsHL7OverMLLP() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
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
			FormSubmissionResult result = hl7Stack(listener.getLocalPort()).getSubmissionEngine().submit(
					provider.getFormSubmissionFactory().createFormSubmission("jane", null, "patientHL7", filledForm(), new HashMap()));
			peer.join(5000);
			assertTrue(result.succeeded());
			assertEquals("MSH|^~\\&|FORMS|||||ADT^A08|1|P|2.4\rPID|||ABC1234||Jane Doe\rPD1||||Dr Who\r", received[0]);
			assertTrue(result.getContent().toString().contains("MSA|AA|1"));
		}
	}

	@Test
	void transportFailureGivesSubmissionAndTransportException() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		QFormsProvider engine = hl7Stack(port);
		FormsException e = assertThrows(FormsException.class, () -> engine.getSubmissionEngine().submit(
				provider.getFormSubmissionFactory().createFormSubmission("jane", null, "patientHL7", filledForm(), new HashMap())));
		assertInstanceOf(SubmissionException.class, e.getCause());
		assertInstanceOf(TransportException.class, e.getCause().getCause());
	}

	@Test
	void peerClosingWithoutReplyGivesTransportException() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket s = listener.accept()) {
					readFrame(s.getInputStream());
				} catch (Exception e) {
				}
			});
			peer.start();
			QFormsProvider engine = hl7Stack(listener.getLocalPort());
			FormsException e = assertThrows(FormsException.class, () -> engine.getSubmissionEngine().submit(
					provider.getFormSubmissionFactory().createFormSubmission("jane", null, "patientHL7", filledForm(), new HashMap())));
			peer.join(5000);
			assertInstanceOf(TransportException.class, e.getCause().getCause());
		}
	}

	@Test
	void responseAnalysisGivesCodeOrErrors() throws Exception {
		FormSubmissionResult ok = provider.getSubmissionEngine().submit(
				provider.getFormSubmissionFactory().createFormSubmission("jane", null, "echo", filledForm(), new HashMap()));
		assertTrue(ok.succeeded());
		assertEquals("accepted", ok.getResponseCode());

		XMLContent empty = xml("<patient><nhi/></patient>");
		FormSubmissionResult failed = provider.getSubmissionEngine().submit(
				provider.getFormSubmissionFactory().createFormSubmission("jane", null, "echo", empty, new HashMap()));
		assertFalse(failed.succeeded());
		assertEquals(null, failed.getResponseCode());
		assertEquals("[The form has no NHI.]", failed.getErrors().toString());
	}

	@Test
	void pageFlowGivesNextPageForResponseCode() throws Exception {
		Map context = new HashMap();
		context.put("patientNhi", "ABC1234");
		NextPage accepted = provider.getPageFlowEngine().getNextPage("patientDetails", "accepted", context);
		assertEquals("/forms/done.jsp", ((Forward) accepted).getPath());

		NextForm review = (NextForm) provider.getPageFlowEngine().getNextPage("patientDetails", "review", context);
		assertEquals("patientReview", review.getWorkflowId());
		assertEquals("ABC1234", review.getRequestParameters().get("nhi"));
		assertEquals("review", review.getRequestParameters().get("mode"));

		assertEquals("/forms/error.jsp", ((Redirection) provider.getPageFlowEngine().getNextPage("patientDetails", "rejected", context)).getURL());

		context.put("submission-response", xml("<ack/>"));
		RawContent raw = (RawContent) provider.getPageFlowEngine().getNextPage(null, "rejected", context);
		assertEquals("text/xml", raw.getContentType());
		assertEquals(context.get("submission-response"), raw.content());
	}
}
