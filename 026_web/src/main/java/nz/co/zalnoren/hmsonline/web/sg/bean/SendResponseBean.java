/*
 * Builds the sendResponse SOAP reply that pairs a ResponseBean with the MessageBean it concerns.
 * toSoapMessage asks WebServicesHandler for a new message and fills it through toSoapEnvelope.
 * That method writes a sendResponse body element in the urn:submissionGateway namespace, followed
 * by the response and message elements in that order.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import nz.co.zalnoren.hmsonline.web.WebServicesHandler;

/**
 * Send Response from SG
 * 
 *
 */
public class SendResponseBean {

    private ResponseBean response;

    private MessageBean message;

    public SendResponseBean(ResponseBean response, MessageBean message) {
        this.response = response;
        this.message = message;
    }

    /**
     * @return the message
     */
    public MessageBean getMessage() {
        return message;
    }

    /**
     * @param aMessage the message to set
     */
    public void setMessage(MessageBean aMessage) {
        this.message = aMessage;
    }

    /**
     * @return the response
     */
    public ResponseBean getResponse() {
        return response;
    }

    /**
     * @param aResponse the response to set
     */
    public void setResponse(ResponseBean aResponse) {
        this.response = aResponse;
    }

    public void toSoapEnvelope(SOAPEnvelope envelope) throws SOAPException {
        SOAPBody body = envelope.getBody();

        Name bodyName = envelope.createName("sendResponse", "sg", getSchemaNamespace());
        SOAPBodyElement bodyElem = body.addBodyElement(bodyName);
        // default namespace
        Name defaultNS = envelope.createName("xmlns");
        // The xmlns attribute makes the same URN the default namespace inside sendResponse,
        // alongside the sg prefix.
        bodyElem.addAttribute(defaultNS, getSchemaNamespace());

        // Both response and message must be set; each appends its own child element under
        // sendResponse.
        getResponse().toSoapElement(envelope, bodyElem);
        getMessage().toSoapElement(envelope, bodyElem);
    }

    public SOAPMessage toSoapMessage() throws SOAPException {
        SOAPMessage soapMessage = WebServicesHandler.createSOAPMessage();
        toSoapEnvelope(soapMessage.getSOAPPart().getEnvelope());
        return soapMessage;
    }

    private String getSchemaNamespace() {
        return "urn:submissionGateway";
    }

}
