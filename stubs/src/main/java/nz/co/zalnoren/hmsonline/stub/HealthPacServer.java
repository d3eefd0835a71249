/*
 * Stand-in for the HealthPAC Special Authority web services (an outside HTTPS service the HealthPAC agent of
 * HMS Online talks to). It asks for a client certificate, answers the agent's connection GET, checks the
 * WS-Security signature of each posted request, and answers a signed response carrying an HL7 acknowledgement of
 * the request's payload; a request without a valid signature gets a SOAP fault.
 */
package nz.co.zalnoren.hmsonline.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class HealthPacServer {

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private static final String WSSE = "http://schemas.xmlsoap.org/ws/2003/06/secext";

	private static final String WSU = "http://schemas.xmlsoap.org/ws/2003/06/utility";

	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

	private static final String SA = "http://hpac.govt.nz/WebServices/sa/appl/200311/xsd";

	private final HttpsServer server;

	private final PrivateKey key;

	private final X509Certificate certificate;

	/**
	 * @param keyStore   JKS with the server's key (also signs the responses); its password opens the key too.
	 * @param trustStore JKS with the certificates of the clients it accepts.
	 */
	public HealthPacServer(int port, String keyStore, String keyPass, String trustStore, String trustPass) throws Exception {
		Init.init();
		KeyStore keys = load(keyStore, keyPass);
		String alias = keys.aliases().nextElement();
		key = (PrivateKey) keys.getKey(alias, keyPass.toCharArray());
		certificate = (X509Certificate) keys.getCertificate(alias);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, keyPass.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(trustStore, trustPass));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			public void configure(HttpsParameters params) {
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				parameters.setNeedClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		server.createContext("/", this::handle);
	}

	private static KeyStore load(String file, String pass) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(file);
		try {
			store.load(in, pass.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				String query = exchange.getRequestURI().getQuery();
				boolean known = query != null && query.contains("QtmSite=") && query.contains("QtmSessionId=");
				answer(exchange, known ? 200 : 400, "text/plain", (known ? "OK" : "QtmSite and QtmSessionId are required").getBytes("UTF-8"));
				return;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			Element body = (Element) request.getElementsByTagNameNS(SOAP, "Body").item(0);
			String problem = checkSignature(request, body, body.getAttributeNodeNS(WSU, "Id"));
			if (problem != null) {
				answer(exchange, 500, "text/xml", fault(problem));
				return;
			}
			String payload = new String(Base64.getMimeDecoder().decode(
					request.getElementsByTagNameNS(SA, "Payload").item(0).getTextContent().trim()), "UTF-8");
			answer(exchange, 200, "text/xml; charset=utf-8", response(payload));
		} catch (Exception e) {
			answer(exchange, 500, "text/xml", fault("The request can not be read: " + e.getMessage()));
		}
	}

	/**
	 * @return null when the SOAP body, whose Id is the given attribute (null for none), is signed with a valid
	 *         signature, else what is wrong.
	 */
	static String checkSignature(Document doc, Element body, Attr id) throws Exception {
		NodeList signatures = doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature");
		if (signatures.getLength() == 0) {
			return "The request is not signed.";
		}
		if (id == null) {
			return "The request body has no Id to sign.";
		}
		body.setIdAttributeNode(id, true);
		XMLSignature signature = new XMLSignature((Element) signatures.item(0), "");
		X509Certificate signer = signature.getKeyInfo() == null ? null : signature.getKeyInfo().getX509Certificate();
		if (signer == null || !signature.checkSignatureValue(signer)) {
			return "The signature of the request is not valid.";
		}
		if (!("#" + id.getValue()).equals(signature.getSignedInfo().item(0).getURI())) {
			return "The signature does not cover the request body.";
		}
		return null;
	}

	/** A signed response with the HL7 acknowledgement of the request's message. */
	private byte[] response(String hl7) throws Exception {
		String[] msh = hl7.split("\r")[0].split("\\|", -1);
		String controlId = msh.length > 9 ? msh[9] : "";
		String ack = "MSH|^~\\&|HEALTHPAC|HEALTHPAC|" + (msh.length > 2 ? msh[2] : "") + "|" + (msh.length > 3 ? msh[3] : "")
				+ "|" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + "||ACK|" + controlId
				+ "A|P|2.3.1\rMSA|AA|" + controlId + "\r";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().newDocument();
		Element envelope = (Element) doc.appendChild(doc.createElementNS(SOAP, "soap:Envelope"));
		Element security = (Element) envelope.appendChild(doc.createElementNS(SOAP, "soap:Header"))
				.appendChild(doc.createElementNS(WSSE, "wsse:Security"));
		// the namespace declarations the canonical form of the signed body needs
		envelope.setAttributeNS(XMLNS, "xmlns:soap", SOAP);
		security.setAttributeNS(XMLNS, "xmlns:wsse", WSSE);
		Element body = (Element) envelope.appendChild(doc.createElementNS(SOAP, "soap:Body"));
		body.setAttributeNS(XMLNS, "xmlns:wsu", WSU);
		body.setAttributeNS(WSU, "wsu:Id", "Body");
		body.setIdAttributeNS(WSU, "Id", true);
		Element answer = (Element) body.appendChild(doc.createElementNS(SA, "SpecialAuthorityApplicationResponse"));
		answer.setAttributeNS(XMLNS, "xmlns", SA);
		Element header = (Element) answer.appendChild(doc.createElementNS(SA, "MessageHeader"));
		header.appendChild(doc.createElementNS(SA, "MessageType")).setTextContent("ACK");
		header.appendChild(doc.createElementNS(SA, "PayloadFormat")).setTextContent("HL7_2.3.1");
		header.appendChild(doc.createElementNS(SA, "PayloadVersion")).setTextContent("2.3.1");
		header.appendChild(doc.createElementNS(SA, "PayloadCompression")).setTextContent("none");
		answer.appendChild(doc.createElementNS(SA, "Payload")).setTextContent(Base64.getEncoder().encodeToString(ack.getBytes("UTF-8")));

		XMLSignature signature = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
				Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		security.appendChild(signature.getElement());
		Transforms transforms = new Transforms(doc);
		transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
		signature.addDocument("#Body", transforms, Constants.ALGO_ID_DIGEST_SHA1);
		signature.addKeyInfo(certificate);
		signature.sign(key);
		return serialize(doc);
	}

	private static byte[] fault(String reason) throws IOException {
		String text = reason.replace("&", "&amp;").replace("<", "&lt;");
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><soap:Fault>"
				+ "<faultcode>soap:Client</faultcode><faultstring>" + text + "</faultstring></soap:Fault></soap:Body></soap:Envelope>")
				.getBytes("UTF-8");
	}

	private static byte[] serialize(Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Usage: HealthPacServer port keystore keypass truststore trustpass */
	public static void main(String[] args) throws Exception {
		HealthPacServer server = new HealthPacServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
		server.start();
		System.out.println("HealthPAC stand-in on https://127.0.0.1:" + server.getPort());
	}
}
