package nz.co.zalnoren.hlinkForms.transformers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.gov.garvolia.pki.TestCertificates;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import nz.co.aldazo.hms2.SystemProfile;

import org.apache.xml.security.signature.XMLSignature;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** The request transformers of the Submission Gateway forms carrier: password removed, then signed with the user's key. */
class SOAPSignatureTransformerTest {

	@TempDir
	Path home;

	String previousHome;

	@AfterEach
	void leaveHome() {
		if (previousHome == null) {
			System.clearProperty("hms.home");
		} else {
			System.setProperty("hms.home", previousHome);
		}
	}

	/** A user "bob" (mailbox bob.edi) with a signature key store under the HMS home, logged on. */
	private X509Certificate bobLoggedOn() throws Exception {
		Files.write(home.resolve("system.profile"), "userprofiles=bob\n".getBytes(StandardCharsets.UTF_8));
		Files.write(home.resolve("bob.profile"), "mailbox=bob.edi\n".getBytes(StandardCharsets.UTF_8));
		previousHome = System.setProperty("hms.home", home.toString());
		char[] passphrase = "bob-secret".toCharArray();
		X509Certificate certificate = TestCertificates.keyStore(home.resolve("bob/keys/signature.p12").toFile(), "signature", passphrase,
				"CN=bob.edi", "CN=bob.edi", 0).certificate;
		SystemProfile.getUserProfileByName("bob").setPassphrase(passphrase);
		return certificate;
	}

	@Test
	void removesPasswordAndSignsTheBodyWithTheUsersKey() throws Exception {
		X509Certificate certificate = bobLoggedOn();
		XMLContent content = new DefaultXMLContentFactory().createXMLContent(
				"<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>"
				+ "<sg:send xmlns:sg='urn:submissionGateway'><sg:account>bob.edi</sg:account><sg:password>secret</sg:password>"
				+ "<sg:form>data</sg:form></sg:send></S:Body></S:Envelope>");
		Map context = new HashMap();
		context.put("user", "bob.edi");
		Transformer[] transformers = { new RemovePasswordTransformer(), new SOAPSignatureTransformer(new ParameterSet(new HashMap())) };
		for (Transformer transformer : transformers) {
			content = (XMLContent) transformer.transform(content, context);
		}
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		content.writeToStream(sent);
		String signed = sent.toString("UTF-8");
		assertTrue(!signed.contains("secret"), signed);
		Element signature = (Element) content.getDocument().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
		assertEquals("Header", signature.getParentNode().getLocalName());

		// the receiver checks the signature against the sender's certificate
		XMLContent received = new DefaultXMLContentFactory().createXMLContent(signed);
		Element body = (Element) received.getDocument().getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
		body.setIdAttributeNS(null, "Id", true);
		XMLSignature check = new XMLSignature((Element) received.getDocument().getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "Signature").item(0), "XMLSignatureInstance");
		assertTrue(check.checkSignatureValue(certificate));
	}
}
