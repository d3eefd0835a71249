/*
 * Holds one parsed HPAC response: a message header, a Base64 payload and, when the response
 * carried one, a SOAP fault. Instances start empty or from a header and payload, and the response
 * processor then fills them through the setters. toString renders the header fields and the
 * still-encoded payload as text for logging.
 */
package nz.co.zalnoren.hmsonline.web.hpac;

import javax.xml.soap.SOAPFault;

/**
 * 
 * This class holds the HPAC Base64Message
 * 
 */

public class HPACBase64Message {
    /**
     * MessageHeader
     */
    private HPACMessageHeader messageHeader;

    private HPACPayload payload;

    /**
     * The SOAPFault or null if no fault in response.
     */
    private SOAPFault soapFault;

    public HPACBase64Message() {
    }

    public HPACBase64Message(HPACMessageHeader messageHeader,
            HPACPayload payload) {
        this.messageHeader = messageHeader;
        this.payload = payload;
    }

    public HPACMessageHeader getMessageHeader() {
        return messageHeader;
    }

    public void setMessageHeader(HPACMessageHeader messageHeader) {
        this.messageHeader = messageHeader;
    }

    public HPACPayload getPayload() {
        return payload;
    }

    public void setPayload(HPACPayload payload) {
        this.payload = payload;
    }

    public SOAPFault getSoapFault() {
        return soapFault;
    }

    public void setSoapFault(SOAPFault soapFault) {
        this.soapFault = soapFault;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Both the header and the payload are dereferenced, so each must be set before calling; a
        // null one raises NullPointerException. The payload is printed in its Base64 form, not as
        // decoded text.
        StringBuffer sb = new StringBuffer();
        sb.append("MessageHeader:");
        sb.append("\n");
        sb.append("MessageType=");
        sb.append(this.getMessageHeader().getMessageType());
        sb.append(",PayloadFormat=");
        sb.append(this.getMessageHeader().getPayloadFormat());
        sb.append(",PayloadVersion=");
        sb.append(this.getMessageHeader().getPayloadVersion());
        sb.append(",PayloadCompression=");
        sb.append(this.getMessageHeader().getPayloadCompression());

        sb.append("\n");
        sb.append("Payload=");
        sb.append(this.getPayload().getEncodedContent());
        return sb.toString();
    }
}
