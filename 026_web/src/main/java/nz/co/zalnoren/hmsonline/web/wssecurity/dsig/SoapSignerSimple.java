package nz.co.zalnoren.hmsonline.web.wssecurity.dsig;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import nz.co.zalnoren.hmsonline.config.HealthPacAgentSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.web.hpac.HealthPacAgent;
import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityConstants;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Signs a SOAP body with the certificate in the key info, and checks such signatures.
 */
public class SoapSignerSimple extends SoapSigner {

    /**
     * Checks the XML signature in a SOAP envelope with the certificate it carries, which must be in the
     * HealthPAC trust store.
     */
    public static SignatureVerificationResult verify(Document doc) {
        try {
            Init.init();
            NodeList signatures = doc.getElementsByTagNameNS(WsSecurityConstants.NS_DSIG, "Signature");
            if (signatures.getLength() == 0) {
                return new SignatureVerificationResult(false, "The message is not signed.");
            }
            NodeList all = doc.getElementsByTagNameNS("*", "*");
            for (int i = 0; i < all.getLength(); i++) {
                Element element = (Element) all.item(i);
                if (element.hasAttributeNS(WsSecurityConstants.NS_WSU, "Id")) {
                    element.setIdAttributeNS(WsSecurityConstants.NS_WSU, "Id", true);
                }
            }
            XMLSignature signature = new XMLSignature((Element) signatures.item(0), "");
            Element envelope = doc.getDocumentElement();
            NodeList bodies = doc.getElementsByTagNameNS(envelope.getNamespaceURI(), "Body");
            Element body = bodies.getLength() == 0 ? null : (Element) bodies.item(0);
            String bodyId = body == null ? "" : body.getAttributeNS(WsSecurityConstants.NS_WSU, "Id");
            boolean bodySigned = false;
            if (body != null && body.getParentNode().isSameNode(envelope) && bodyId.length() > 0
                    && body.isSameNode(doc.getElementById(bodyId))) {
                for (int i = 0; i < signature.getSignedInfo().getLength(); i++) {
                    if (("#" + bodyId).equals(signature.getSignedInfo().item(i).getURI())) {
                        bodySigned = true;
                    }
                }
            }
            if (!bodySigned) {
                return new SignatureVerificationResult(false, "The signature does not cover the SOAP body.");
            }
            X509Certificate certificate = signature.getKeyInfo() == null ? null
                    : signature.getKeyInfo().getX509Certificate();
            if (certificate == null) {
                return new SignatureVerificationResult(false, "The signature carries no certificate.");
            }
            if (!signature.checkSignatureValue(certificate)) {
                return new SignatureVerificationResult(false, "The signature does not match the message.");
            }
            HealthPacAgentSettings settings = QuantumConfig.getInstance().getHealthPacAgentSettings();
            KeyStore trustStore = HealthPacAgent.setupKeyStore(settings.getTrustStoreFile(), settings.getTrustStorePass());
            if (trustStore.getCertificateAlias(certificate) == null) {
                return new SignatureVerificationResult(false, "The signing certificate is not in the HealthPAC trust store.");
            }
            return new SignatureVerificationResult(true, "The signature is valid; signed by "
                    + certificate.getSubjectX500Principal().getName());
        } catch (Exception ex) {
            return new SignatureVerificationResult(false, "The signature can not be checked: " + ex.getMessage());
        }
    }
}
