// Stand-in for the XSP library's SignedContainerProfileService (not on Maven Central): the XSP
// signed payload container, an XML signature (Apache Santuario xmlsec) over the payload data
// element with the signer's certificate in its key info.
package au.gov.garvolia.xsp;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500PrivateCredential;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import au.gov.garvolia.common.utils.DomUtils;

public class SignedContainerProfileService {

	static final String NS = "http://ns.electronichealth.net.au/xsp/xsd/SignedPayload/2010";

	public Document create(Document payload, X500PrivateCredential credential) throws XspException {
		try {
			Document doc = DomUtils.newDocument();
			Element root = doc.createElementNS(NS, "sp:signedPayload");
			root.setAttributeNS(Constants.NamespaceSpecNS, "xmlns:sp", NS);
			doc.appendChild(root);
			Element signatures = (Element) root.appendChild(doc.createElementNS(NS, "sp:signatures"));
			Element data = (Element) root.appendChild(doc.createElementNS(NS, "sp:signedPayloadData"));
			String id = "Id_" + UUID.randomUUID();
			data.setAttributeNS(null, "id", id);
			data.setIdAttributeNS(null, "id", true);
			data.appendChild(doc.importNode(payload.getDocumentElement(), true));
			doc.normalizeDocument(); // declares the namespaces the payload's nodes use, so they are signed and written

			XMLSignature signature = new XMLSignature(doc, null, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
					Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			signatures.appendChild(signature.getElement());
			Transforms transforms = new Transforms(doc);
			transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
			signature.addDocument("#" + id, transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
			signature.addKeyInfo(credential.getCertificate());
			signature.sign(credential.getPrivateKey());
			return doc;
		} catch (ParserConfigurationException e) {
			throw new XspException("Can't create a signed payload", e);
		} catch (XMLSecurityException e) {
			throw new XspException("Can't sign the payload", e);
		}
	}

	/** The payload inside the signed container, as a document of its own. */
	public Document getData(Document doc) throws XspException {
		Element payload = firstElement(data(doc));
		if (payload == null)
			throw new XspException("The signed payload holds no data");
		try {
			Document out = DomUtils.newDocument();
			out.appendChild(out.importNode(payload, true));
			return out;
		} catch (ParserConfigurationException e) {
			throw new XspException("Can't copy the signed payload data", e);
		}
	}

	/** Checks every signature over the payload data and hands each signer's certificate to the verifier. */
	public void check(Document doc, CertificateVerifier verifier) throws SignatureValidationException,
			CertificateVerificationException, XspException {
		String reference = "#" + data(doc).getAttributeNS(null, "id");
		for (XMLSignature signature : signatures(doc)) {
			try {
				X509Certificate certificate = signature.getKeyInfo().getX509Certificate();
				if (certificate == null)
					throw new XspException("A signature carries no certificate");
				if (signature.getSignedInfo().getLength() != 1 || !reference.equals(signature.getSignedInfo().item(0).getURI())
						|| !signature.checkSignatureValue(certificate))
					throw new SignatureValidationException("The signature over the payload data is not valid");
				verifier.verify(certificate);
			} catch (XMLSecurityException e) {
				SignatureValidationException failure = new SignatureValidationException("The signature can't be checked");
				failure.initCause(e);
				throw failure;
			}
		}
	}

	public List<X509Certificate> getSigningCertificates(Document doc) throws XspException {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		try {
			for (XMLSignature signature : signatures(doc)) {
				if (signature.getKeyInfo() != null && signature.getKeyInfo().getX509Certificate() != null)
					certificates.add(signature.getKeyInfo().getX509Certificate());
			}
		} catch (XMLSecurityException e) {
			throw new XspException("Can't read a signing certificate", e);
		}
		return certificates;
	}

	/** The digest of the payload data in each signature. */
	public List<byte[]> getDigestValues(Document doc) throws XspException {
		List<byte[]> digests = new ArrayList<byte[]>();
		try {
			for (XMLSignature signature : signatures(doc))
				digests.add(signature.getSignedInfo().item(0).getDigestValue());
		} catch (XMLSecurityException e) {
			throw new XspException("Can't read a digest value", e);
		}
		return digests;
	}

	private static Element data(Document doc) throws XspException {
		Element data = DomUtils.getChildElement(root(doc), NS, "signedPayloadData");
		if (data == null)
			throw new XspException("Not a signed payload: no signedPayloadData");
		data.setIdAttributeNS(null, "id", true);
		return data;
	}

	private static List<XMLSignature> signatures(Document doc) throws XspException {
		Element signatures = DomUtils.getChildElement(root(doc), NS, "signatures");
		if (signatures == null)
			throw new XspException("Not a signed payload: no signatures");
		data(doc);
		List<XMLSignature> list = new ArrayList<XMLSignature>();
		try {
			for (Node n = signatures.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && Constants.SignatureSpecNS.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName()))
					list.add(new XMLSignature((Element) n, null, true));
			}
		} catch (XMLSecurityException e) {
			throw new XspException("Can't read a signature", e);
		}
		if (list.isEmpty())
			throw new XspException("The signed payload has no signature");
		return list;
	}

	private static Element root(Document doc) throws XspException {
		Element root = doc.getDocumentElement();
		if (!NS.equals(root.getNamespaceURI()) || !"signedPayload".equals(root.getLocalName()))
			throw new XspException("Not a signed payload: " + root.getNodeName());
		return root;
	}

	static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				return (Element) n;
		}
		return null;
	}
}
