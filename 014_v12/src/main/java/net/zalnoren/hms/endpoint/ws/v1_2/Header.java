/*
 * JAXB root element for the message header exchanged with the service. It holds the sender and
 * recipient addresses, message ids, message type, creation time and processing mode. The getters
 * and setters store values as given. toString renders the whole header as indented XML by
 * marshalling it through a context built for this package, and elements appear in the propOrder
 * sequence rather than field order.
 */
package net.zalnoren.hms.endpoint.ws.v1_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Header", propOrder = {
    "sender",
    "recipient",
    "messageId",
    "responseTo",
    "responseCode",
    "messageType",
    "sendingApplication",
    "creationDateTime",
    "businessTransactionId",
    "messageName",
    "messageFileNameExtension",
    "processingId"
})
public class Header {

    @XmlElement(required = true)
    protected Address sender;
    @XmlElement(required = true)
    protected Address recipient;
    @XmlElement(required = true)
    protected String messageId;
    // responseTo and responseCode have no required flag, so they are optional elements that stay
    // null unless set, and a null optional field is left out of the XML.
    protected String responseTo;
    protected AcknowledgementCode responseCode;
    @XmlElement(required = true)
    @XmlSchemaType(name = "anyURI")
    protected String messageType;
    protected String sendingApplication;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDateTime;
    protected String businessTransactionId;
    protected String messageName;
    protected String messageFileNameExtension;
    // defaultValue does not initialise the field: a newly constructed Header has a null
    // processingId until one is set.
    @XmlElement(required = true, defaultValue = "P")
    protected ProcessingId processingId;

    public Address getSender() {
        return sender;
    }

    public void setSender(Address value) {
        this.sender = value;
    }

    public Address getRecipient() {
        return recipient;
    }

    public void setRecipient(Address value) {
        this.recipient = value;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String value) {
        this.messageId = value;
    }

    public String getResponseTo() {
        return responseTo;
    }

    public void setResponseTo(String value) {
        this.responseTo = value;
    }

    public AcknowledgementCode getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(AcknowledgementCode value) {
        this.responseCode = value;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String value) {
        this.messageType = value;
    }

    public String getSendingApplication() {
        return sendingApplication;
    }

    public void setSendingApplication(String value) {
        this.sendingApplication = value;
    }

    public XMLGregorianCalendar getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(XMLGregorianCalendar value) {
        this.creationDateTime = value;
    }

    public String getBusinessTransactionId() {
        return businessTransactionId;
    }

    public void setBusinessTransactionId(String value) {
        this.businessTransactionId = value;
    }

    public String getMessageName() {
        return messageName;
    }

    public void setMessageName(String value) {
        this.messageName = value;
    }

    public String getMessageFileNameExtension() {
        return messageFileNameExtension;
    }

    public void setMessageFileNameExtension(String value) {
        this.messageFileNameExtension = value;
    }

    public ProcessingId getProcessingId() {
        return processingId;
    }

    public void setProcessingId(ProcessingId value) {
        this.processingId = value;
    }

    // Creates a new JAXBContext for the package on each call rather than reusing a cached one.
    @Override
    public String toString() {
        ByteArrayOutputStream bos = null;
        try {

            // Loading by package name relies on the package's ObjectFactory, or a jaxb.index list,
            // to find the bound classes.
            JAXBContext jc = JAXBContext.newInstance("net.zalnoren.hms.endpoint.ws.v1_2");
            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            bos = new ByteArrayOutputStream();
            DocumentBuilderFactory dbf = getDocBuilderFactory();
            dbf.setNamespaceAware(true);
            // This object can be marshalled directly without a wrapper element because the class
            // is annotated @XmlRootElement, and the XML bytes go into the in-memory buffer.
            marshaller.marshal(this, bos);
            return new String(bos.toByteArray());
        } catch (Throwable t) {
            // Any failure, including an Error such as a missing JAXB implementation, falls back to
            // the default class-name-and-hash text, so marshalling problems are not propagated to
            // the caller.
            return super.toString();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ioe) {
                    // ignore.
                }
            }
        }
    }

    // Returns a DOM factory with secure processing and namespace awareness enabled. setFeature
    // raises ParserConfigurationException if the parser does not support the feature, and toString
    // turns that into its fallback output.
    private DocumentBuilderFactory getDocBuilderFactory() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setNamespaceAware(true);

        return factory;
    }
}
