package nz.co.zalnoren.hlinkForms.transports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.submission.FormSubmissionResult;
import com.ixtero.forms.engine.PreLoadedConfigurations;
import com.ixtero.forms.engine.QFormsProvider;
import com.ixtero.forms.engine.QFormsProviderConfiguration;
import com.ixtero.forms.engine.cache.ConfigCacheManager;
import com.ixtero.forms.engine.content.DefaultSOAPContent;
import com.ixtero.forms.engine.content.SOAPContent;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hlinkForms transports against servers on this machine. */
class HlinkTransportsTest {

	@TempDir
	Path dir;

	HttpServer server;
	String received;

	/** The forms server: answers a posted form with its status, or the SOAP service with the name of the operation it was sent. */
	@BeforeEach
	void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String reply;
			String type;
			if (exchange.getRequestURI().getPath().equals("/forms/submit")) {
				Matcher nhi = Pattern.compile("<nhi>([^<]*)</nhi>").matcher(received);
				reply = nhi.find() && nhi.group(1).length() > 0 ? "<reply><status>accepted</status></reply>"
						: "<reply><status>rejected</status><error>No NHI</error></reply>";
				type = "text/xml";
			} else {
				Matcher op = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").matcher(received);
				reply = "<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>"
						+ "<r:result xmlns:r='urn:submissionGateway'>" + (op.find() ? op.group(1) : "none")
						+ "</r:result></S:Body></S:Envelope>";
				type = "text/xml; charset=utf-8";
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	void submitsFormOverHttpToTheFormsServer() throws Exception {
		String stack;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("stacks/patientHttp.xml")) {
			stack = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Path stacks = Files.createDirectories(dir.resolve("stacks"));
		Files.write(stacks.resolve("patientHttp.xml"), stack.replace("http://127.0.0.1:8080", base()).getBytes(StandardCharsets.UTF_8));
		QFormsProvider provider = new QFormsProvider(new QFormsProviderConfiguration() {
			@Override
			public ParameterSet getStackRepositoryConfiguration() throws ConfigurationException {
				Map map = new HashMap(super.getStackRepositoryConfiguration().map());
				map.put("directory", stacks.toString());
				return new ParameterSet(map);
			}
		}, new ConfigCacheManager(false), new PreLoadedConfigurations());

		XMLContent form = provider.getXMLDocumentFactory().createXMLContent("<patient><nhi>ABC1234</nhi></patient>");
		FormSubmissionResult result = provider.getSubmissionEngine().submit(
				provider.getFormSubmissionFactory().createFormSubmission("jane", null, "patientHttp", form, new HashMap()));
		assertTrue(received.contains("<nhi>ABC1234</nhi>"), received);
		assertTrue(result.succeeded());
		assertEquals("accepted", result.getResponseCode());

		XMLContent empty = provider.getXMLDocumentFactory().createXMLContent("<patient><nhi/></patient>");
		FormSubmissionResult rejected = provider.getSubmissionEngine().submit(
				provider.getFormSubmissionFactory().createFormSubmission("jane", null, "patientHttp", empty, new HashMap()));
		assertFalse(rejected.succeeded());
		assertEquals("[No NHI]", rejected.getErrors().toString());
	}

	@Test
	void soapClientTransportCallsTheService() throws Exception {
		Map params = new HashMap();
		params.put("baseURL", base() + "/");
		SOAPClientTransport transport = new SOAPClientTransport(new ParameterSet(params));
		SOAPMessage request = MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream((
				"<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>"
				+ "<sg:send xmlns:sg='urn:submissionGateway'><sg:account>acme</sg:account></sg:send>"
				+ "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8)));
		SOAPContent reply = (SOAPContent) transport.send(new DefaultSOAPContent(request), "sg/submit");
		assertTrue(received.contains("acme"), received);
		assertEquals("send", reply.getDocument().getElementsByTagNameNS("urn:submissionGateway", "result").item(0).getTextContent());
	}
}
