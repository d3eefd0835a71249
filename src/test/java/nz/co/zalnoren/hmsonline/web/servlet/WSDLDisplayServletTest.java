package nz.co.zalnoren.hmsonline.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import nz.co.zalnoren.hmsonline.startup.TestServer;

import org.junit.jupiter.api.Test;

class WSDLDisplayServletTest {

	@Test
	void servesServiceListWsdlAndSchemaAndAnswersNotFound() throws Exception {
		int port = TestServer.start();

		String[] list = TestServer.get("/");
		assertEquals("200", list[0]);
		assertTrue(list[1].contains("<a href=\"/wsdl/MessageExchange?wsdl\">"), list[1]);

		String[] wsdl = TestServer.get("/wsdl/MessageExchange?wsdl");
		assertEquals("200", wsdl[0]);
		assertTrue(wsdl[1].contains("<service name=\"MessageExchangeWSService\">"), wsdl[1]);
		assertTrue(wsdl[1].contains(":" + port + "/MessageExchange\""), wsdl[1]);

		String[] xsd = TestServer.get("/wsdl/MessageExchange-1.2.xsd");
		assertEquals("200", xsd[0]);
		assertTrue(xsd[1].contains("name=\"SendRequestMessage\""));

		String[] missing = TestServer.get("/wsdl/Unknown.xsd");
		assertEquals("404", missing[0]);
		assertTrue(missing[1].contains("Unable to find page /wsdl/Unknown.xsd."), missing[1]);
	}
}
