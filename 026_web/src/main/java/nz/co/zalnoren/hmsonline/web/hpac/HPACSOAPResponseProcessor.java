/*
 * Turns an HPAC SOAP response into an HPACBase64Message in steps that a caller runs in turn. It
 * decrypts the response Document with a SoapDecryptor, wraps it as a SOAPMessage and takes its
 * SOAPBody. It then records any fault and reads the header and payload from the first recognised
 * body element. checkFault and toHPACBase64Message each take the same partially built message,
 * fill it and return that same instance. Element names are matched on their local name with case
 * ignored, so namespace prefixes and letter case in the response do not affect matching.
 */
package nz.co.zalnoren.hmsonline.web.hpac;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hmsonline.web.ResponseProcessingException;
import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityException;
import nz.co.zalnoren.hmsonline.web.wssecurity.WsSecurityProvider;
import nz.co.zalnoren.hmsonline.web.wssecurity.enc.SoapDecryptor;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.httpclient.HttpResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Processes the SOAP response from HPAC.
 */
public class HPACSOAPResponseProcessor {

    private static final Log LOG = LogFactory
            .getLog(HPACSOAPResponseProcessor.class);

   

    /**
     * Decrypts the encrypted document.
     * @param doc the encrypted document.
     * @param userProfile the users user profile.
     * @return the result of the decryption.
     */ 
    public int decryptDocument(Document doc, UserProfile userProfile)
            throws WsSecurityException
    {
        // The decryptor is given the user's profile and the provider name from WsSecurityProvider.
        // Its int result is returned as is, so SoapDecryptor decides what the value means.
        String providerName = WsSecurityProvider.getProviderName();
        SoapDecryptor decryptor = new SoapDecryptor(userProfile, null, null,
                providerName);
        int decryptResult = decryptor.decrypt(doc);
        return decryptResult;
    }
    
    /**
     * Converts a Document to a SOAPMessage.
     * @param doc the document from the SOAP response.
     * @return SOAPMessage
     */
    public SOAPMessage convertToSOAP(Document doc)
            throws SOAPException
    {
        // A new factory and message are made on each call, and setting the DOMSource as the SOAP
        // part content makes the given document the message's envelope.
        MessageFactory mf = MessageFactory.newInstance();
        SOAPMessage msg = mf.createMessage();
        SOAPPart soapPart = msg.getSOAPPart();
        Source src = new DOMSource(doc);
        soapPart.setContent(src);
        return msg;
    }

    /**
     * Extracts the SOAPBody from the SOAPMessage.
     * @param soapMessage
     * @return SOAPBody
     */
    public SOAPBody getSoapBody(SOAPMessage soapMessage)
            throws ResponseProcessingException
    {
        SOAPBody respBody = null;
        SOAPPart soapPart = soapMessage.getSOAPPart();
        // A NullPointerException or a SOAPException raised while reading the envelope or body
        // comes back as a ResponseProcessingException with the cause attached, so callers handle a
        // single checked type.
        try {
            SOAPEnvelope envelope = soapPart.getEnvelope();
            respBody = envelope.getBody();
        } catch (NullPointerException ex) {
            String errMsg = "NullPointerException occurred when processing response";
            throw new ResponseProcessingException(errMsg, ex);
        } catch (SOAPException ex) {
            String errMsg = "SOAPException occurred when processing response";
            throw new ResponseProcessingException(errMsg, ex);
        }
        return respBody;
    }
    
    /**
     * Check for any SOAP faults.
     * @param respBody SOAPBody
     * @param response HTTPResponse
     * @param hpacMessage partially built HPACBase64Message
     * @return HPACBase64Message
     */
    public HPACBase64Message checkFault(SOAPBody respBody, 
            HttpResponse response, HPACBase64Message hpacMessage)
    {
        // With no fault in the body, the message is returned untouched and its soapFault stays
        // null.
        if (respBody.hasFault()) {
            SOAPFault newFault = respBody.getFault();
            hpacMessage.setSoapFault(newFault);

            // check if faultString is there, otherwise build it
            String faultString = newFault.getFaultString();
            // When the parsed fault has a missing or empty fault string, the text is recovered by
            // scanning the raw HTTP response content instead. A failure to set it on the fault is
            // only logged, and the fault is kept either way.
            if (faultString == null || faultString.length() == 0) {
                faultString = getFaultStringAnotherWay(response.getContent());
                if (faultString != null) {
                    try {
                        newFault.setFaultString(faultString);
                    } catch (SOAPException ex) {
                        LOG.error(
                                "Exception when trying to set a new FaultString: "
                                        + faultString, ex);
                    }
                }
            }
        }
        return hpacMessage;
    }
    
    /**
     * Converts SOAPBody to HPACBase64Message
     * @param respBody SOAPBody
     * @param hpacMessage partially built HPACBase64Message
     * @return HPACBase64Message
     * @throws ResponseProcessingException
     */
    public HPACBase64Message toHPACBase64Message(SOAPBody respBody, 
            HPACBase64Message hpacMessage)
            throws ResponseProcessingException    
    {
        // Children that are not SOAPBodyElement, such as text nodes, are skipped. If no child
        // matches one of the five names, the message comes back exactly as it was passed in.
        Iterator bodyIterator = respBody.getChildElements();
        while (bodyIterator.hasNext()) {
            Object object = bodyIterator.next();
            if (!(object instanceof SOAPBodyElement))
                continue;

            SOAPBodyElement bodyElement = (SOAPBodyElement) object;

            String elementName = bodyElement.getElementName().getLocalName();
            // Because the local name is compared with case ignored, a prefixed ns:Base64Message
            // and a lowercase base64message both qualify.
            if (elementName != null
                    && (elementName.equalsIgnoreCase("Base64Message")
                            || elementName
                                    .equalsIgnoreCase("SpecialAuthorityEnquiryApplicationHistoryResponse")
                            || elementName
                                    .equalsIgnoreCase("specialAuthorityEnquiryReminderSearchResponse")
                            || elementName
                                    .equalsIgnoreCase("SpecialAuthorityApplicationRequest") || elementName
                            .equalsIgnoreCase("SpecialAuthorityApplicationResponse"))) {
                fillHPACBase64Message(hpacMessage, bodyElement);
                // only the first matching element is used
                break;
            }
        }
        return hpacMessage;
    }
    

    /**
     * Try to extract the fault string by explicit string processing.
     * 
     * @param soapMessageString the SOAP message as a string
     * @return the faultstring
     */
    private String getFaultStringAnotherWay(String soapMessageString) {
        // This is a plain text search on the raw response. For "<faultstring
        // xml:lang=\"en\">Denied</faultstring>", start points at the opening '<', startTagEnd at
        // the first '>' after it, and endTagStart at the closing tag. The substring between them
        // gives "Denied". Only an unprefixed faultstring tag is found, and an empty element yields
        // an empty string, not null.
        int start = soapMessageString.indexOf("<faultstring");
        if (start == -1)
            return null;

        int startTagEnd = soapMessageString.indexOf(">", start);
        int endTagStart = soapMessageString
                .indexOf("</faultstring", startTagEnd);
        // Without a closing tag after the opening tag's '>', there is nothing to extract, so null
        // is returned.
        if (endTagStart == -1)
            return null;

        String faultString = soapMessageString.substring(startTagEnd + 1,
                endTagStart);

        return faultString;
    }

    private void fillHPACBase64Message(HPACBase64Message hpacMessage,
            SOAPBodyElement bodyElement) {
        // Only direct children named MessageHeader and Payload are read; every other child is
        // ignored.
        Iterator elementIterator = bodyElement.getChildElements();
        while (elementIterator.hasNext()) {
            Object object = elementIterator.next();
            if (!(object instanceof SOAPElement))
                continue;
            SOAPElement child = (SOAPElement) object;
            String name = child.getElementName().getLocalName();
            // A fresh header object is attached before its fields are read, so a second
            // MessageHeader element would replace the first. Any of the four fields missing from
            // the response stays null.
            if (name.equalsIgnoreCase("MessageHeader")) {
                HPACMessageHeader messageHeader = new HPACMessageHeader();
                hpacMessage.setMessageHeader(messageHeader);
                Iterator headerIterator = child.getChildElements();
                while (headerIterator.hasNext()) {
                    Object headerObject = headerIterator.next();
                    if (!(headerObject instanceof SOAPElement))
                        continue;
                    SOAPElement headerChild = (SOAPElement) headerObject;
                    String headerName = headerChild.getElementName()
                            .getLocalName();
                    // Header field names are also matched with case ignored, and unknown header
                    // children are skipped.
                    if (headerName.equalsIgnoreCase("MessageType")) {
                        // set messageType in the message header
                        String messageType = DOMUtils
                                .getStringValue(headerChild);
                        messageHeader.setMessageType(messageType);
                    } else if (headerName.equalsIgnoreCase("PayloadFormat")) {
                        // set payloadFormat in the message header
                        String payloadFormat = DOMUtils
                                .getStringValue(headerChild);
                        messageHeader.setPayloadFormat(payloadFormat);
                    } else if (headerName.equalsIgnoreCase("PayloadVersion")) {
                        // set payloadVersion in the message header
                        String payloadVersion = DOMUtils
                                .getStringValue(headerChild);
                        messageHeader.setPayloadVersion(payloadVersion);
                    } else if (headerName
                            .equalsIgnoreCase("PayloadCompression")) {
                        // set payloadCompression in the message header
                        String payloadCompression = DOMUtils
                                .getStringValue(headerChild);
                        messageHeader.setPayloadCompression(payloadCompression);
                    }
                }
            } else if (name.equalsIgnoreCase("Payload")) {
                // set payload in hpacMessage
                String payload = DOMUtils.getStringValue(child);
                // A null payload value is logged together with a dump of the element printed into
                // memory, but processing continues. The resulting HPACPayload then holds null in
                // both fields.
                if (payload == null) {
                    LOG.error("parsed payload is null: ");
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DOMUtils.printNode(child, true, new PrintStream(bout));
                    LOG.error(bout.toString());
                }
                hpacMessage.setPayload(new HPACPayload(payload));
            }
        }
    }  
}
