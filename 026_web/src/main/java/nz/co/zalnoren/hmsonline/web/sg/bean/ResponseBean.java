/*
 * Holds a response code and a message id and writes them as a response element with responseCode
 * and messageID children in the urn:submissionGateway namespace.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

/**
 * ResponseBean
 * 
 *
 */
public class ResponseBean {

    private String responseCode;

    private String messageId;
    
    public ResponseBean(String responseCode, String messageID) {
        this.responseCode = responseCode;
        this.messageId = messageID;
    }
    /**
     * @return the responseCode
     */
    public String getResponseCode() {
        return responseCode;
    }

    /**
     * @param aResponseCode the responseCode to set
     */
    public void setResponseCode(String aResponseCode) {
        this.responseCode = aResponseCode;
    }

    /**
     * @return the messageId
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * @param aMessageID the messageID to set
     */
    public void setMessageId(String aMessageID) {
        this.messageId = aMessageID;
    }

    /**
     * Appends the response element to parentElem, then its two children in fixed order. The values
     * are used as stored, with none of the empty-string substitution that MessageTypeBean applies.
     */
    public void toSoapElement(SOAPEnvelope envelope, SOAPElement parentElem) throws SOAPException {
        
        Name responseElemName = envelope.createName("response", "sg", "urn:submissionGateway");
        SOAPElement responseElem = parentElem.addChildElement(responseElemName);
        
        Name name = envelope.createName("responseCode", "sg", "urn:submissionGateway");
        SOAPElement symbol = responseElem.addChildElement(name);
        symbol.addTextNode(getResponseCode());
        
        name = envelope.createName("messageID", "sg", "urn:submissionGateway");
        symbol = responseElem.addChildElement(name);
        symbol.addTextNode(getMessageId());
        
    }
}
