/*
 * Holds one submission gateway message (recipient, message id, message type, encoding and body)
 * and converts it between SOAP XML and Java values. One constructor reads the children of a
 * message element, building a MessageTypeBean and a MessageBodyBean that keeps a back-reference to
 * this bean for its encoding; the other takes ready values. toSoapElement writes the same fields
 * back out in the urn:submissionGateway namespace and hands the type and body to their own
 * toSoapElement methods. Both constructors accept only literal or base64 as the encoding, compared
 * case-insensitively.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import net.zalnoren.common.xml.DOMUtils;

/**
 * Bean for message
 * 
 *
 */
public class MessageBean {

    /**
     * These are the only two encodings the constructors accept; MessageBodyBean writes base64
     * content as text and literal DOM content as child elements.
     */
    public static final String ENCODING_LITERAL = "literal";
    public static final String ENCODING_BASE64 = "base64";

    private String recipient;

    private String messageId;

    private String encoding;

    private MessageTypeBean messageType;

    private MessageBodyBean messageBody;

    /**
     * Walks the element children of bodyElement and matches their local names case-insensitively,
     * so messageId and messageID both fill the id. Unknown and non-element children are skipped,
     * and a repeated child overwrites the earlier value.
     */
    public MessageBean(SOAPMessage soapMessage, SOAPElement bodyElement) throws SOAPException {
        Iterator iterator = bodyElement.getChildElements();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (!(o instanceof SOAPElement)) {
                continue;
            }
            SOAPElement child = (SOAPElement) o;
            String name = child.getElementName().getLocalName();
            if (name.equalsIgnoreCase("recipient")) {
                recipient = DOMUtils.getStringValue(child);
            } else if (name.equalsIgnoreCase("messageId")) {
                messageId = DOMUtils.getStringValue(child);
            } else if (name.equalsIgnoreCase("messageType")) {
                messageType = new MessageTypeBean(child);
            } else if (name.equalsIgnoreCase("encoding")) {
                encoding = DOMUtils.getStringValue(child);
            } else if (name.equalsIgnoreCase("messageBody")) {
                // The body bean gets this bean before the encoding default below is applied; it
                // reads the encoding through the parent at call time, so it still sees the final
                // value.
                messageBody = new MessageBodyBean(soapMessage, this, child);
            }
        }

        // A missing or empty encoding element defaults to literal, so a message with no encoding
        // child passes the check that follows.
        if (encoding  == null || encoding.length() == 0) {
            encoding = ENCODING_LITERAL;
        }
        // Any other value, for example "utf8", makes the whole parse fail. Accepted values keep
        // the case they arrived in, such as "BASE64".
        if (!ENCODING_LITERAL.equalsIgnoreCase(encoding) && !ENCODING_BASE64.equalsIgnoreCase(encoding)) {
            throw new SOAPException("unsupported encoding: " + encoding);
        }
        
        // generate a message id when none is given
        if (messageId == null || messageId.length() == 0) {
            // The fallback id is the current time in milliseconds as a decimal string, so two
            // messages parsed in the same millisecond get the same id.
            messageId = String.valueOf(System.currentTimeMillis());
        }
    }

    /**
     * Unlike the SOAP constructor, this one applies no defaults: a null or empty encoding fails
     * the check below with IllegalArgumentException, and a null messageId is stored as given.
     */
    public MessageBean(String recipient, String messageId, MessageTypeBean msgTypeBean,
            String encoding, MessageBodyBean msgBodyBean) {
        this.recipient = recipient;
        this.messageId = messageId;
        this.messageType = msgTypeBean;
        this.messageBody = msgBodyBean;
        
        if (!ENCODING_LITERAL.equalsIgnoreCase(encoding) && !ENCODING_BASE64.equalsIgnoreCase(encoding)) {
            throw new IllegalArgumentException ("unsupported encoding: " + encoding);
        }
        this.encoding = encoding;
    }
    /**
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @param aEncoding the encoding to set
     */
    public void setEncoding(String aEncoding) {
        this.encoding = aEncoding;
    }

    /**
     * @return the messageId
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * @param aMessageId the messageId to set
     */
    public void setMessageId(String aMessageId) {
        this.messageId = aMessageId;
    }

    /**
     * @return the messageBody
     */
    public MessageBodyBean getMessageBody() {
        return messageBody;
    }

    /**
     * @param aMessageBody the messageBody to set
     */
    public void setMessageBody(MessageBodyBean aMessageBody) {
        this.messageBody = aMessageBody;
    }

    /**
     * @return the messageType
     */
    public MessageTypeBean getMessageType() {
        return messageType;
    }

    /**
     * @param aMessageType the messageType to set
     */
    public void setMessageType(MessageTypeBean aMessageType) {
        this.messageType = aMessageType;
    }

    /**
     * @return the recipient
     */
    public String getRecipient() {
        return recipient;
    }

    /**
     * @param aRecipient the recipient to set
     */
    public void setRecipient(String aRecipient) {
        this.recipient = aRecipient;
    }

    /**
     * Appends a message element to parentElem and fills it in a fixed order: recipient, messageID,
     * messageType, encoding, messageBody. Type and body must be set, because their own serializers
     * are called on them directly.
     */
    public void toSoapElement(SOAPEnvelope envelope, SOAPElement parentElem) throws SOAPException {
        
        Name msgElemName = envelope.createName("message", "sg", "urn:submissionGateway");
        SOAPElement msgElem = parentElem.addChildElement(msgElemName);
        
        Name name = envelope.createName("recipient", "sg", "urn:submissionGateway");
        SOAPElement symbol = msgElem.addChildElement(name);
        symbol.addTextNode(getRecipient());
        
        name = envelope.createName("messageID", "sg", "urn:submissionGateway");
        symbol = msgElem.addChildElement(name);
        symbol.addTextNode(getMessageId());
        
        getMessageType().toSoapElement(envelope, msgElem);
        
        name = envelope.createName("encoding", "sg", "urn:submissionGateway");
        symbol = msgElem.addChildElement(name);
        symbol.addTextNode(getEncoding());
        
        getMessageBody().toSoapElement(envelope, msgElem);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Calls toString on the type and body beans, so both must be set; the body text comes from
        // MessageBodyBean.toString, which serializes DOM content.
        StringBuffer sb = new StringBuffer();
        sb.append("message (");
        sb.append("messageId=").append(messageId);
        sb.append(",recipient=").append(recipient);
        sb.append(",").append(messageType.toString());
        sb.append(",encoding=").append(encoding);
        sb.append(",").append(messageBody.toString());
        sb.append(" )");
        return sb.toString();
    }
}
