// Stand-in for the XSP library's EncryptedContainerProfileService (not on Maven Central): the
// XSP encrypted payload container, XML encryption (Apache Santuario xmlsec) of the payload with
// a fresh AES key that is wrapped (RSA-OAEP) for the recipient certificate named by issuer and serial.
package au.gov.garvolia.xsp;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;
import javax.security.auth.x500.X500PrivateCredential;

import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.EncryptionConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import au.gov.garvolia.common.utils.DomUtils;

public class EncryptedContainerProfileService {

	static final String NS = "http://ns.electronichealth.net.au/xsp/xsd/EncryptedPayload/2010";

	public Document create(Document payload, X509Certificate certificate) throws XspException {
		try {
			Document doc = DomUtils.newDocument();
			Element root = doc.createElementNS(NS, "ep:encryptedPayload");
			root.setAttributeNS(Constants.NamespaceSpecNS, "xmlns:ep", NS);
			doc.appendChild(root);
			Element keys = (Element) root.appendChild(doc.createElementNS(NS, "ep:keys"));
			Element data = (Element) root.appendChild(doc.createElementNS(NS, "ep:encryptedPayloadData"));

			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			Key key = generator.generateKey();

			XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
			keyCipher.init(XMLCipher.WRAP_MODE, certificate.getPublicKey());
			EncryptedKey encryptedKey = keyCipher.encryptKey(doc, key);
			KeyInfo keyInfo = new KeyInfo(doc);
			X509Data x509Data = new X509Data(doc);
			x509Data.addIssuerSerial(certificate.getIssuerX500Principal().getName(), certificate.getSerialNumber());
			keyInfo.add(x509Data);
			encryptedKey.setKeyInfo(keyInfo);
			keys.appendChild(keyCipher.martial(doc, encryptedKey));

			Element content = (Element) data.appendChild(doc.importNode(payload.getDocumentElement(), true));
			doc.normalizeDocument(); // declares the namespaces the payload's nodes use, so they are encrypted with it
			XMLCipher dataCipher = XMLCipher.getInstance(XMLCipher.AES_256);
			dataCipher.init(XMLCipher.ENCRYPT_MODE, key);
			dataCipher.doFinal(doc, content, false);
			return doc;
		} catch (Exception e) {
			throw new XspException("Can't encrypt the payload", e);
		}
	}

	/** Decrypts the payload with the key wrapped for the credential's certificate. */
	public Document getData(Document doc, X500PrivateCredential credential) throws KeyMismatchException, XspException {
		Element root = doc.getDocumentElement();
		if (!NS.equals(root.getNamespaceURI()) || !"encryptedPayload".equals(root.getLocalName()))
			throw new XspException("Not an encrypted payload: " + root.getNodeName());
		Element keys = DomUtils.getChildElement(root, NS, "keys");
		Element data = DomUtils.getChildElement(root, NS, "encryptedPayloadData");
		Element encryptedData = data == null ? null
				: DomUtils.getChildElement(data, EncryptionConstants.EncryptionSpecNS, EncryptionConstants._TAG_ENCRYPTEDDATA);
		if (keys == null || encryptedData == null)
			throw new XspException("The encrypted payload has no keys or no data");
		try {
			for (Node n = keys.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element) || !EncryptionConstants._TAG_ENCRYPTEDKEY.equals(n.getLocalName()))
					continue;
				XMLCipher keyCipher = XMLCipher.getInstance();
				keyCipher.init(XMLCipher.UNWRAP_MODE, credential.getPrivateKey());
				EncryptedKey encryptedKey = keyCipher.loadEncryptedKey(doc, (Element) n);
				if (!isFor(encryptedKey, credential.getCertificate()))
					continue;
				XMLCipher dataCipher = XMLCipher.getInstance();
				dataCipher.init(XMLCipher.DECRYPT_MODE, null);
				String algorithm = dataCipher.loadEncryptedData(doc, encryptedData).getEncryptionMethod().getAlgorithm();
				dataCipher.init(XMLCipher.DECRYPT_MODE, keyCipher.decryptKey(encryptedKey, algorithm));
				dataCipher.doFinal(doc, encryptedData);

				Document out = DomUtils.newDocument();
				out.appendChild(out.importNode(SignedContainerProfileService.firstElement(data), true));
				return out;
			}
		} catch (Exception e) {
			throw new XspException("Can't decrypt the payload", e);
		}
		throw new KeyMismatchException("The payload is not encrypted for " + credential.getCertificate().getSubjectX500Principal());
	}

	private static boolean isFor(EncryptedKey encryptedKey, X509Certificate certificate) throws Exception {
		KeyInfo keyInfo = encryptedKey.getKeyInfo();
		if (keyInfo == null || keyInfo.lengthX509Data() == 0 || keyInfo.itemX509Data(0).lengthIssuerSerial() == 0)
			return false;
		XMLX509IssuerSerial issuerSerial = keyInfo.itemX509Data(0).itemIssuerSerial(0);
		return certificate.getSerialNumber().equals(issuerSerial.getSerialNumber())
				&& certificate.getIssuerX500Principal().equals(new X500Principal(issuerSerial.getIssuerName()));
	}
}
