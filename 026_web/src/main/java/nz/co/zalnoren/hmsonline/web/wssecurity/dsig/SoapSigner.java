package nz.co.zalnoren.hmsonline.web.wssecurity.dsig;

import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityConstants;
import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityException;
import nz.co.aldazo.hms2.security.KeyAndCertificate;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signs the body of a SOAP envelope (WS-Security): an XML signature over the body, referenced by its
 * wsu:Id, with the signer's certificate, added to the wsse:Security header.
 */
public class SoapSigner {

    protected KeyAndCertificate keyAndCertificate;

    public void setKeyAndCertificate(KeyAndCertificate keyAndCertificate) {
        this.keyAndCertificate = keyAndCertificate;
    }

    public void sign(Document doc, Element wsseSecurityElement) throws WsSecurityException {
        try {
            Init.init();
            Element body = (Element) doc.getElementsByTagNameNS(WsSecurityConstants.NS_SOAP, "Body").item(0);
            if (body == null || wsseSecurityElement == null) {
                throw new WsSecurityException("The SOAP envelope has no Body or no wsse:Security header to sign.");
            }
            String id = body.getAttributeNS(WsSecurityConstants.NS_WSU, "Id");
            if (id.length() == 0) {
                id = "Body";
                body.setAttributeNS(WsSecurityConstants.NS_XMLNS, "xmlns:wsu", WsSecurityConstants.NS_WSU);
                body.setAttributeNS(WsSecurityConstants.NS_WSU, "wsu:Id", id);
            }
            body.setIdAttributeNS(WsSecurityConstants.NS_WSU, "Id", true);

            XMLSignature signature = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1,
                    Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
            wsseSecurityElement.appendChild(signature.getElement());
            Transforms transforms = new Transforms(doc);
            transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
            signature.addDocument("#" + id, transforms, Constants.ALGO_ID_DIGEST_SHA1);
            signature.addKeyInfo(keyAndCertificate.getCertificate());
            signature.sign(keyAndCertificate.getPrivateKey());
        } catch (WsSecurityException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new WsSecurityException("Failed to sign the SOAP body.", ex);
        }
    }
}
