/*
 * Chooses the send bean class for a request by searching for a send element in each known
 * namespace. The key found decides the result. The first two keys build their subclasses, which
 * parse and validate at once. SG, or no match at all, raises SOAPException.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericSendBeanFactory {

    /**
     * Each row pairs a key with the namespace searched for it. Row order matters, because a match
     * in a later row replaces an earlier one.
     */
    public String[][] keyNamespacePair = new String[][] { { "HISO", "http://www.hiso.govt.nz/10014.2/1.0/submissionGateway" }, { "ADURO", "http://www.aduroalliance.com/aduroforms/1.0/submissionGateway" }, { "SG", "urn:submissionGateway" } };

    public Send createSendBean(SOAPMessage request) throws SOAPException {
        String interfaceType = supportedType(request, "send");
        if (interfaceType != null) {
            if (interfaceType.equals("HISO")) {
                return new HISOSendBean(request);
            } else if (interfaceType.equals("ADURO")) {
                return new AduroSendBean(request);
            } else if (interfaceType.equals("SG")) {
                throw new SOAPException("GenericSendBeanFactory is not supporting pre-HISO SendBean class");
            } else {
                throw new SOAPException("GenericSendBeanFactory is not supporting unknown interface type. Only Hiso and Aduro supported.");
            }
        } else {
            throw new SOAPException("Unable to determine the interface type of SOAP request for Submission Gateway.");
        }
    }

    /**
     * Searches the whole owning document, not only the body, for elements with local name
     * soapAction in each namespace. The break leaves only the inner loop, so the search goes on. A
     * request holding send in both the first and the last namespace therefore yields SG. Returns
     * null when nothing matches or the body is null.
     */
    private String supportedType(SOAPMessage request, String soapAction) throws SOAPException {
        String supportedType = null;

        SOAPBody body = request.getSOAPBody();
        if (body != null) {
            Document doc = body.getOwnerDocument();
            if (doc != null) {
                for (int keyNo = 0; keyNo < keyNamespacePair.length; keyNo++) {
                    String nsValue = keyNamespacePair[keyNo][1];
                    NodeList list = doc.getElementsByTagNameNS(nsValue, soapAction);
                    if (list != null) {
                        for (int no = 0; no < list.getLength(); no++) {
                            Node node = list.item(no);
                            String name = node.getLocalName();
                            if (name != null) {
                                if (name.equals(soapAction)) {
                                    supportedType = keyNamespacePair[keyNo][0];
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return supportedType;
    }
}
