/*
 * Parses and rebuilds the HISO send request. The constructor walks the SOAP body and fills the
 * sender fields and an HISODataContainer from the send element. It then rejects the request unless
 * the required parts are present. The gateway and HISOFormsCarrier read the result through the
 * getters. toSoapMessage works the other way, writing the fields and the stored data container
 * into a new message under the HISO namespace.
 */
package nz.co.zalnoren.hmsonline.web.sg.hiso.bean;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hmsonline.web.WebServicesHandler;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.zalnoren.hmsonline.web.sg.hiso.HISOSubmissionGateway;

import org.apache.commons.lang.StringUtils;

public class HISOSendBean implements Send {
    private String sendingApplication;
    private String senderAccount;
    private String senderPassword;
    private String messageId;
    private String submissionPath;
    private HISODataContainer container;
    
    /**
     * Throws SOAPException when the body holds a non-send element or when validateSendBean finds
     * required parts missing. A bean that leaves the constructor therefore has a sending
     * application, a sender account and a data element.
     */
    public HISOSendBean(SOAPMessage soapMessage) throws SOAPException {
        SOAPEnvelope soapEnv = soapMessage.getSOAPPart().getEnvelope();
        
        SOAPBody body = soapEnv.getBody();
        
        Iterator iterator = body.getChildElements();
        while(iterator.hasNext()) {
            Object obj = iterator.next();
            if(obj instanceof SOAPElement) {
                SOAPBodyElement bodyElement = (SOAPBodyElement) obj;
                String bodyElementName = bodyElement.getElementName().getLocalName();
                if(bodyElementName.equalsIgnoreCase("send")) {
                    populateHISOSendMessage(soapMessage, bodyElement);            
                } else {
                    // Any other element child aborts parsing, even alongside a valid send, while
                    // text nodes are skipped. With several send elements, each is parsed in turn
                    // and later values overwrite earlier ones.
                    throw new SOAPException("Invalid SOAP request. send element required.");
                }    
            }
        }         
        
        // Runs after all body children are processed. A body with no element children therefore
        // reaches this check with every field null and fails on sendingApplication.
        validateSendBean();
    }
    
    private void populateHISOSendMessage(SOAPMessage soapMessage, SOAPElement sendElement) throws SOAPException {
        // create send bean
        Iterator iterator = sendElement.getChildElements();
        while(iterator.hasNext()) {
            Object obj = iterator.next();
            if(obj instanceof SOAPElement) {
                SOAPElement element = (SOAPElement) obj;
                String name = element.getElementName().getLocalName();
                if (name.equalsIgnoreCase("sendingApplication")) {
                    // Child names match ignoring case. Unrecognised children are ignored without
                    // error.
                    setSendingApplication(DOMUtils.getStringValue(element));
                } else if (name.equalsIgnoreCase("senderAccount")) {
                    setSenderAccount(DOMUtils.getStringValue(element));
                } else if (name.equalsIgnoreCase("senderPassword")) {
                    setSenderPassword(DOMUtils.getStringValue(element));
                } else if (name.equalsIgnoreCase("messageId")) {
                    setMessageId(DOMUtils.getStringValue(element));
                } else if (name.equalsIgnoreCase("submissionPath")) {
                    setSubmissionPath(DOMUtils.getStringValue(element));
                } else if (name.equalsIgnoreCase("dataContainer")) { 
                    // The container keeps a reference to this element, which toSoapMessage later
                    // adds to the outgoing message.
                    container = new HISODataContainer(element);        
                } 
            }  
        }          
    } 
    
    /**
     * senderPassword, messageId and submissionPath are not checked here. The gateway tests the
     * password separately, and the carrier treats a blank submissionPath as absent.
     */
    private void validateSendBean() throws SOAPException {
        if (StringUtils.isBlank(getSendingApplication())) {
            throw new SOAPException("HISOSendBean's sendingApplication failed to initialise. Invalid SOAP request.");
        }
        if (StringUtils.isBlank(getSenderAccount())) {
            throw new SOAPException("HISOSendBean's senderAccount failed to initialise. Invalid SOAP request.");
        }
        if (getContainer()==null) {
            throw new SOAPException("HISOSendBean's container failed to initialise. Invalid SOAP request.");
        }
        SOAPElement element = getContainer().getDataElement();
        // Checked separately from the container because HISODataContainer has a public
        // setDataElement that can hold null.
        if (element==null) {
            throw new SOAPException("HISOSendBean's datacontainer failed to initialise. Invalid SOAP request.");
        }
    }    
    

    public SOAPMessage toSoapMessage() throws SOAPException {
        // Builds a new message from the bean's current field values, so changes made through the
        // setters after parsing are reflected.
        SOAPMessage soapMessage = WebServicesHandler.createSOAPMessage();
        toSoapEnvelope(soapMessage.getSOAPPart().getEnvelope());
        return soapMessage;
    }
    
    private void toSoapEnvelope(SOAPEnvelope envelope) throws SOAPException{
        //send 
        SOAPBody body = envelope.getBody();
        // The element is written as for:send in HISO_SUBMISSION_GATEWAY_NS, whatever prefix the
        // incoming request used.
        Name bodyName = envelope.createName(HISOSubmissionGateway.SEND, 
            HISOSubmissionGateway.FOR, getSchemaNamespace());
        SOAPBodyElement bodyElem = body.addBodyElement(bodyName);
        
        // Sending details go first and the data container last, in the same order as the children
        // of an incoming send request.
        sendingInfoSoapElement(envelope, bodyElem);
        dataContainerToSoapElement(envelope,bodyElem);
    }

    private void sendingInfoSoapElement(SOAPEnvelope envelope, SOAPElement parentElem) throws SOAPException{
         // <sendingApplication>
        Name sendingAppElemName = envelope.createName("sendingApplication", HISOSubmissionGateway.FOR, getSchemaNamespace());
        SOAPElement sendingAppElem = parentElem.addChildElement(sendingAppElemName);
        sendingAppElem.addTextNode(sendingApplication);
        
        // <senderAccount>
        Name senderAccountElemName = envelope.createName("senderAccount", HISOSubmissionGateway.FOR, getSchemaNamespace());
        SOAPElement senderAccountElem = parentElem.addChildElement(senderAccountElemName);
        senderAccountElem.addTextNode(senderAccount);        
        
        // <senderPassword>
        Name senderPasswordElemName = envelope.createName("senderPassword", HISOSubmissionGateway.FOR, getSchemaNamespace());
        SOAPElement senderPasswordElem = parentElem.addChildElement(senderPasswordElemName);
        senderPasswordElem.addTextNode(senderPassword);         
        
        // <messageId>
        Name messageIdElemName = envelope.createName("messageId", HISOSubmissionGateway.FOR, getSchemaNamespace());
        SOAPElement messageIdElem = parentElem.addChildElement(messageIdElemName);
        messageIdElem.addTextNode(messageId);         
        
        // <submissionPath>
        Name submissionPathElemName = envelope.createName("submissionPath", HISOSubmissionGateway.FOR, getSchemaNamespace());
        SOAPElement submissionPathElem = parentElem.addChildElement(submissionPathElemName);
        // All five values are written as text nodes, the password included, so the rebuilt message
        // carries the sender's credentials.
        submissionPathElem.addTextNode(submissionPath);         
    }
    
    private void dataContainerToSoapElement(SOAPEnvelope envelope, SOAPElement parentElem) throws SOAPException {
        // no further processing. no message validation
        SOAPElement datacontainerElement = container.getDataElement();
        // The stored dataContainer element is attached whole, so its formMetaData and
        // submittedData children reach the outgoing message with the content they had in the
        // request.
        parentElem.addChildElement(datacontainerElement);
    }    
    
    private String getSchemaNamespace() {
        return HISOSubmissionGateway.HISO_SUBMISSION_GATEWAY_NS;
    }
    
    public String getSenderAccount() {
        return senderAccount;
    }

    public void setSenderAccount(String senderAccount) {
        this.senderAccount = senderAccount;
    }

    public String getSenderPassword() {
        return senderPassword;
    }

    public void setSenderPassword(String senderPassword) {
        this.senderPassword = senderPassword;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public HISODataContainer getContainer() {
        return container;
    }

    public void setContainer(HISODataContainer container) {
        this.container = container;
    }

    public String getSendingApplication() {
        return sendingApplication;
    }

    public void setSendingApplication(String sendingApplication) {
        this.sendingApplication = sendingApplication;
    }

    public String getSubmissionPath() {
        return submissionPath;
    }

    public void setSubmissionPath(String submissionPath) {
        this.submissionPath = submissionPath;
    }
}
