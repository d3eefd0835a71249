package net.zalnoren.forms.lightweight.stub;

/*
 * Stand-in for a practice-management system (PMS) web service that Forms Director form sessions call back:
 * the SOAP operations getDeliveryOptions, getFormXML and saveFormXML of the namespace
 * http://www.hiso.org.nz/pms/wsdl. It keeps its form sessions in memory (session key, sender account and
 * password, recipient account, form XML); a saved form replaces the session's form XML, an unknown
 * session key gets a SOAP fault.
 * Start: java net.zalnoren.forms.lightweight.stub.PmsServer <port> <sessionKey>:<fromAccount>:<fromPassword>:<toAccount> ...
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.zalnoren.common.xml.DOMUtils;
import nz.co.aldazo.hms2.server.StubServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

public class PmsServer extends StubServer {

	public static final String PMS_NAMESPACE = "http://www.hiso.org.nz/pms/wsdl";
	private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

	/** A form session of the PMS. */
	public static class FormSession {
		final String fromAccount;
		final String fromPassword;
		final String toAccount;
		String formXML;

		public FormSession(String fromAccount, String fromPassword, String toAccount, String formXML) {
			this.fromAccount = fromAccount;
			this.fromPassword = fromPassword;
			this.toAccount = toAccount;
			this.formXML = formXML;
		}
	}

	private final Map<String, FormSession> sessions = new HashMap<String, FormSession>();
	private int messageCount;

	public synchronized void addSession(String sessionKey, FormSession session) {
		sessions.put(sessionKey, session);
	}

	public synchronized String getFormXML(String sessionKey) {
		FormSession session = sessions.get(sessionKey);
		return session == null ? null : session.formXML;
	}

	protected void serve(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			Document request = parse(body(exchange));
			Node soapBody = request.getElementsByTagNameNS(SOAP_NAMESPACE, "Body").item(0);
			Element operation = soapBody == null ? null : DOMUtils.getFirstChildElement(soapBody);
			answer = answer(operation);
		} catch (Exception e) {
			status = 500;
			answer = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(e.getMessage())
			        + "</faultstring></soapenv:Fault>";
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NAMESPACE
		        + "\"><soapenv:Body>" + answer + "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
		reply(exchange, status, "text/xml; charset=utf-8", body);
	}

	private synchronized String answer(Element operation) throws Exception {
		if (operation == null) {
			throw new IllegalArgumentException("The SOAP body names no operation");
		}
		String name = operation.getLocalName();
		String sessionKey = text(operation, "sessionKey");
		FormSession session = sessions.get(sessionKey);
		if (session == null) {
			throw new IllegalArgumentException("Unknown session key " + sessionKey);
		}
		String open = "<pms:" + name + "Response xmlns:pms=\"" + PMS_NAMESPACE + "\">";
		String close = "</pms:" + name + "Response>";
		if ("getDeliveryOptions".equals(name)) {
			return open + "<return><messageID>" + sessionKey + "-" + (++messageCount) + "</messageID><fromAccount>"
			        + escape(session.fromAccount) + "</fromAccount><fromPassword>" + escape(session.fromPassword)
			        + "</fromPassword><toAccount>" + escape(session.toAccount) + "</toAccount></return>" + close;
		}
		if ("getFormXML".equals(name)) {
			return open + "<return>" + (session.formXML == null ? "" : session.formXML) + "</return>" + close;
		}
		if ("saveFormXML".equals(name)) {
			NodeList forms = operation.getElementsByTagNameNS("*", "formXML");
			if (forms.getLength() == 0) {
				throw new IllegalArgumentException("saveFormXML names no formXML");
			}
			Element form = DOMUtils.getFirstChildElement(forms.item(0));
			session.formXML = form == null ? forms.item(0).getTextContent() : serialize(form);
			return open + "<return>true</return>" + close;
		}
		throw new IllegalArgumentException("Unknown operation " + name);
	}

	private static Document parse(byte[] bytes) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
	}

	private static String text(Element parent, String localName) {
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	private static String serialize(Element element) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(element), new StreamResult(out));
		return out.toString();
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		PmsServer pms = new PmsServer();
		for (int i = 1; i < args.length; i++) {
			String[] parts = args[i].split(":", 4);
			pms.addSession(parts[0], new FormSession(parts[1], parts[2], parts[3], null));
		}
		System.out.println("PMS on 127.0.0.1:" + pms.start(Integer.parseInt(args[0])));
	}
}
