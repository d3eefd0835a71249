package nz.co.zalnoren.hlinkForms.pipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;
import com.ixtero.forms.engine.retrieval.form.DefaultForm;
import com.ixtero.forms.engine.retrieval.pipeline.pipes.EndPipe;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Pre-populating a form from the PMS that opened the form session. */
class GetFormXMLPipeTest {

	@Test
	void replacesTheFormInstanceWithThePmsData() throws Exception {
		String[] received = new String[1];
		XMLContent content = prefill("&lt;patient xmlns='urn:test:patient'&gt;&lt;nhi&gt;ABC1234&lt;/nhi&gt;&lt;name&gt;Jane Doe&lt;/name&gt;&lt;/patient&gt;",
				received);

		assertTrue(received[0].contains("<sessionKey>session-42</sessionKey>"), received[0]);
		assertTrue(received[0].contains("getFormXML"), received[0]);
		assertEquals("ABC1234", content.getFieldValue("//*[local-name()='nhi']"));
		assertEquals("Jane Doe", content.getFieldValue("//*[local-name()='name']"));
	}

	@Test
	void takesTheFormInstanceReturnedAsElements() throws Exception {
		XMLContent content = prefill("<patient xmlns='urn:test:patient'><nhi>XYZ9876</nhi><name>John Roe</name></patient>",
				new String[1]);

		assertEquals("XYZ9876", content.getFieldValue("//*[local-name()='nhi']"));
		assertEquals("John Roe", content.getFieldValue("//*[local-name()='name']"));
	}

	/** Runs the pipe for session-42 against a PMS that answers getFormXML with the given return element content. */
	private static XMLContent prefill(String returned, String[] received) throws Exception {
		HttpServer pms = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		pms.createContext("/pms", exchange -> {
			received[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = ("<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>"
					+ "<pms:getFormXMLResponse xmlns:pms='http://www.hiso.org.nz/pms/wsdl'><return>"
					+ returned
					+ "</return></pms:getFormXMLResponse></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		pms.start();
		try {
			XMLContent content = new DefaultXMLContentFactory().createXMLContent(
					"<default:form xmlns:default='http://orionhealth.com/soprano/forms/form' xmlns:xforms='http://www.w3.org/2002/xforms'>"
					+ "<default:models><xforms:model><xforms:instance><patient xmlns='urn:test:patient'><nhi/><name/></patient>"
					+ "</xforms:instance></xforms:model></default:models></default:form>");
			Map params = new HashMap();
			params.put("form-data-ns", "urn:test:patient");
			params.put("form-data-schema", "nz/co/zalnoren/hlinkForms/pipes/patient.xsd");
			GetFormXMLPipe pipe = new GetFormXMLPipe(new ParameterSet(params), PipeCondition.UNCONDITIONAL, EndPipe.getInstance());
			PipelineContext context = new PipelineContext();
			context.setContextProperty("sessionKey", "session-42");
			context.setContextProperty("callback", "http://127.0.0.1:" + pms.getAddress().getPort() + "/pms");

			pipe.execute(context, new DefaultForm(content, "patient"));
			return content;
		} finally {
			pms.stop(0);
		}
	}
}
