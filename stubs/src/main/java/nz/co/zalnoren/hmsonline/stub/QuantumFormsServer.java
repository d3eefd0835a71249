/*
 * Stand-in for the ZalnoRen Quantum forms server (an outside server the Submission Gateway carriers of HMS Online
 * relay forms to). It takes a posted Submission Gateway send request (SG, HISO or Aduro), checks the XML signature
 * the carrier puts over the SOAP body, stores the request as <messageID>.xml in its folder and answers a
 * sendResponse with response code 200 and the message ID; an unsigned or badly signed request, or one that is no
 * send request, gets a SOAP fault.
 */
package nz.co.zalnoren.hmsonline.stub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import net.zalnoren.common.xml.DOMUtils;
import nz.co.aldazo.hms2.server.StubServer;

import org.apache.xml.security.Init;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

public class QuantumFormsServer extends StubServer {

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private final File folder;

	/** @param folder where the received forms are stored. */
	public QuantumFormsServer(File folder) {
		Init.init();
		this.folder = folder;
		folder.mkdirs();
	}

	protected void serve(HttpExchange exchange) throws IOException {
		byte[] request = body(exchange);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
			Element body = (Element) doc.getElementsByTagNameNS(SOAP, "Body").item(0);
			Element send = body == null ? null : DOMUtils.getFirstChildElement(body);
			if (send == null || !"send".equals(send.getLocalName())) {
				answer(exchange, fault("The request is no Submission Gateway send request."));
				return;
			}
			String problem = HealthPacServer.checkSignature(doc, body, body.getAttributeNode("Id"));
			if (problem != null) {
				answer(exchange, fault(problem));
				return;
			}
			String messageId = text(send, "messageID");
			if (messageId.length() == 0) {
				messageId = text(send, "messageId");
			}
			if (messageId.length() == 0 || !messageId.matches("[\\w.\\-]+")) {
				answer(exchange, fault("The request has no usable message ID."));
				return;
			}
			OutputStream out = new FileOutputStream(new File(folder, messageId + ".xml"));
			try {
				out.write(request);
			} finally {
				out.close();
			}
			String ns = send.getNamespaceURI();
			answer(exchange, ("<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><sg:sendResponse xmlns:sg=\"" + ns
					+ "\"><sg:response><sg:responseCode>200</sg:responseCode><sg:messageID>" + messageId
					+ "</sg:messageID></sg:response></sg:sendResponse></soap:Body></soap:Envelope>").getBytes("UTF-8"));
		} catch (Exception e) {
			answer(exchange, fault("The request can not be read: " + e.getMessage()));
		}
	}

	private static String text(Element parent, String localName) {
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static byte[] fault(String reason) throws IOException {
		return ("<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
				+ reason.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault></soap:Body></soap:Envelope>")
				.getBytes("UTF-8");
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		boolean fault = new String(body, "UTF-8").contains("<soap:Fault>");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(fault ? 500 : 200, body.length);
		exchange.getResponseBody().write(body);
	}

	/** Usage: QuantumFormsServer port folder */
	public static void main(String[] args) throws Exception {
		int port = new QuantumFormsServer(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("Quantum forms server stand-in on http://127.0.0.1:" + port + "/");
	}
}
