/*
 * Base class for send requests in a given schema namespace. It parses the SOAP send element into
 * sender fields and a GenericDataContainer, validates them, and can build an equivalent send
 * message. Subclasses pass the namespace and application form type to the constructor and must
 * then call initBean, which reads the stored request and throws SOAPException when a required
 * value is missing. toSoapMessage writes the five sender fields under the for prefix in that
 * namespace, then appends the dataContainer element that was parsed.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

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

import org.apache.commons.lang.StringUtils;

public abstract class GenericSendBean implements Send {

    private SOAPMessage soapMessage;
    private String sendingApplication;
    private String senderAccount;
    private String senderPassword;
    private String messageId;
    private String submissionPath;
    /**
     * Created with the bean so that populateSendMessage can fill it. The constructor sets its
     * application type, since no XML field supplies it.
     */
    private GenericDataContainer genericDataContainer = new GenericDataContainer();

    /**
     * Used only when writing the outgoing message. Parsing matches local names alone and never
     * checks this namespace.
     */
    private String schemaNamespace;

    /**
     * Does not parse anything; the request is read only when initBean runs.
     */
    public GenericSendBean(SOAPMessage soapMessage, String schemaNamespace, String applicationFormType) {
        setSoapMessage(soapMessage);
        setSchemaNamespace(schemaNamespace);
        genericDataContainer.setApplication(applicationFormType);
    }

    /**
     * Every element child of the body must be named send (in any case) or the request is rejected;
     * non-element nodes are skipped. Each send element is parsed into the same fields, so a later
     * one overwrites earlier values. Validation runs once after the loop, so an empty body fails
     * on the missing sendingApplication.
     */
    public void initBean() throws SOAPException {
        SOAPEnvelope soapEnv = getSoapMessage().getSOAPPart().getEnvelope();

        SOAPBody body = soapEnv.getBody();
        Iterator iterator = body.getChildElements();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof SOAPElement == false) {
                continue;
            }

            SOAPElement bodyElement = (SOAPBodyElement) obj;

            String bodyElementName = bodyElement.getElementName().getLocalName();
            if (bodyElementName.equalsIgnoreCase("send") == false) {
                throw new SOAPException("Invalid SOAP request. send element required.");
            }
            populateSendMessage(bodyElement);
        }
        validateSendBean();
    }

    /**
     * Children match by local name in any case, and unknown children are ignored. Sender fields
     * take their text from DOMUtils.getStringValue, while dataContainer is passed whole to the
     * container.
     */
    private void populateSendMessage(SOAPElement sendElement) throws SOAPException {
        Iterator iterator = sendElement.getChildElements();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof SOAPElement == false) {
                continue;
            }

            SOAPElement element = (SOAPElement) obj;
            String name = element.getElementName().getLocalName();

            if (name.equalsIgnoreCase("sendingApplication")) {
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
                this.getGenericDataContainer().populateDataContainer(element);
            }
        }
    }

    /**
     * Checks stop at the first failure, in this order. senderPassword only has to be present, so
     * an empty password passes, while the other sender fields must be non-blank. messageId is not
     * checked. A dataContainer element must have been parsed, because only populateDataContainer
     * stores it, and its message type must then be valid.
     */
    private void validateSendBean() throws SOAPException {
        if (StringUtils.isBlank(getSendingApplication())) {
            throw new SOAPException("Invalid SOAP request.The sendingApplication [" + getSendingApplication() + "] is invalid.");
        } else if (StringUtils.isBlank(getSenderAccount())) {
            throw new SOAPException("Invalid SOAP request. The senderAccount [" + getSenderAccount() + "] is invalid.");
        } else if (getSenderPassword() == null) {
            throw new SOAPException("Invalid SOAP request. The senderPassword [" + getSenderPassword() + "] is invalid.");
        } else if (StringUtils.isBlank(getSubmissionPath())) {
            throw new SOAPException("Invalid SOAP request. The submissionPath [" + getSubmissionPath() + "] is invalid.");
        } else if (getGenericDataContainer() == null) {
            throw new SOAPException("Invalid SOAP request. GenericSendBean's container failed to initialise.");
        } else {
            SOAPElement element = getGenericDataContainer().getDataElement();
            if (element == null) {
                throw new SOAPException("GenericSendBean's datacontainer failed to initialise. Invalid SOAP request.");
            }
            getGenericDataContainer().validateMessageType();
        }
    }

    /**
     * Builds a new message and leaves the stored request unchanged.
     */
    public SOAPMessage toSoapMessage() throws SOAPException {
        SOAPMessage soapMessage = WebServicesHandler.createSOAPMessage();
        toSoapEnvelope(soapMessage.getSOAPPart().getEnvelope());
        return soapMessage;
    }

    private void toSoapEnvelope(SOAPEnvelope envelope) throws SOAPException {
        SOAPBody body = envelope.getBody();

        // Every element written uses the for prefix, bound to this bean's schema namespace.
        Name bodyName = envelope.createName("send", "for", getSchemaNamespace());
        SOAPBodyElement bodyElem = body.addBodyElement(bodyName);

        sendingInfoSoapElement(envelope, bodyElem);

        dataContainerToSoapElement(envelope, bodyElem);

    }

    /**
     * Writes sendingApplication, senderAccount, senderPassword, messageId and submissionPath in
     * that fixed order. messageId is written even though validation never requires it.
     */
    private void sendingInfoSoapElement(SOAPEnvelope envelope, SOAPElement parentElem) throws SOAPException {

        Name sendingAppElemName = envelope.createName("sendingApplication", "for", getSchemaNamespace());
        SOAPElement sendingAppElem = parentElem.addChildElement(sendingAppElemName);
        sendingAppElem.addTextNode(sendingApplication);

        Name senderAccountElemName = envelope.createName("senderAccount", "for", getSchemaNamespace());
        SOAPElement senderAccountElem = parentElem.addChildElement(senderAccountElemName);
        senderAccountElem.addTextNode(senderAccount);

        Name senderPasswordElemName = envelope.createName("senderPassword", "for", getSchemaNamespace());
        SOAPElement senderPasswordElem = parentElem.addChildElement(senderPasswordElemName);
        senderPasswordElem.addTextNode(senderPassword);

        Name messageIdElemName = envelope.createName("messageId", "for", getSchemaNamespace());
        SOAPElement messageIdElem = parentElem.addChildElement(messageIdElemName);
        messageIdElem.addTextNode(messageId);

        Name submissionPathElemName = envelope.createName("submissionPath", "for", getSchemaNamespace());
        SOAPElement submissionPathElem = parentElem.addChildElement(submissionPathElemName);
        submissionPathElem.addTextNode(submissionPath);

    }

    private void dataContainerToSoapElement(SOAPEnvelope envelope, SOAPElement parentElem) throws SOAPException {
        SOAPElement datacontainerElement = getGenericDataContainer().getDataElement();
        // Appends the element taken from the parsed request, keeping its own names and content.
        parentElem.addChildElement(datacontainerElement);
    }

    public String getSchemaNamespace() {
        return schemaNamespace;
    }

    public void setSchemaNamespace(String schemaNamespace) {
        this.schemaNamespace = schemaNamespace;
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

    public GenericDataContainer getGenericDataContainer() {
        return genericDataContainer;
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

    public SOAPMessage getSoapMessage() {
        return soapMessage;
    }

    public void setSoapMessage(SOAPMessage soapMessage) {
        this.soapMessage = soapMessage;
    }
}
