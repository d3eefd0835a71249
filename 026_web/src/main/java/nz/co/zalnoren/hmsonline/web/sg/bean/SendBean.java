/*
 * Represents a send request: a login user plus one MessageBean, either parsed from an incoming
 * SOAP message or built from values, and turned back into a SOAP message. The SOAP constructor
 * requires each body element to be a send element and passes each of its element children to
 * populateSendMessage, which picks out message and loginUser. toSoapMessage gets a new message
 * from WebServicesHandler and fills its envelope through toSoapEnvelope, which writes the login
 * user before the message. A mutable context map travels with the bean; this class only stores it.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import nz.co.zalnoren.hmsonline.web.WebServicesHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean class for sg sending the message to hm online
 * 
 *
 */
public class SendBean implements Send {

    /**
     * Key name for the context map; nothing in this class reads or writes that entry.
     */
    public static final String CONTEXT_ZALNOREN_ONLINE_MESSAGE_OBJ = "ZalnorenOnlineMessage";

    private static Log log = LogFactory.getLog(SendBean.class);

    private LoginUserBean loginUser;

    private MessageBean message;

    /**
     * Starts as an empty HashMap, and setContext replaces the whole map rather than merging into
     * it.
     */
    private Map context = new HashMap();

    public SendBean(LoginUserBean loginUser, MessageBean message) {
        this.loginUser = loginUser;
        this.message = message;
    }

    /**
     * @return the loginUser
     */
    public LoginUserBean getLoginUser() {
        return loginUser;
    }

    /**
     * @param aLoginUser the loginUser to set
     */
    public void setLoginUser(LoginUserBean aLoginUser) {
        this.loginUser = aLoginUser;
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
     * @return the context
     */
    public Map getContext() {
        return context;
    }

    /**
     * @param aContext the context to set
     */
    public void setContext(Map aContext) {
        this.context = aContext;
    }

    /**
     * Constructor
     * 
     * @param soapMessage
     * @throws SOAPException
     */
    public SendBean(SOAPMessage soapMessage) throws SOAPException {
        
        // Only the envelope body is examined; headers are not read.
        SOAPEnvelope soapEnvelope = soapMessage.getSOAPPart().getEnvelope();
        
        SOAPBody replyBody = soapEnvelope.getBody();
        Iterator bodyIterator = replyBody.getChildElements();

        while (bodyIterator.hasNext()) {
            Object o = bodyIterator.next();
            if (!(o instanceof SOAPElement)) {
                continue;
            }
            SOAPElement bodyElement = (SOAPBodyElement) o;
            String elementName = bodyElement.getElementName().getLocalName();
            // Any body element other than send, compared case-insensitively, rejects the whole
            // request, even after an earlier send element has been read.
            if (!elementName.equalsIgnoreCase("send")) {
                throw new SOAPException("Invalid SOAP request. send element required.");
            }
            Iterator childIterator = bodyElement.getChildElements();
            while (childIterator.hasNext()) {
                Object nextElement = childIterator.next();
                if (!(nextElement instanceof SOAPElement)) {
                    continue;
                }
                // Children are handled in document order, so when several message or loginUser
                // children appear, the last one wins.
                populateSendMessage(soapMessage, (SOAPElement) nextElement);
            }
        }
        // The trace output calls toString, which needs both loginUser and message, so it works
        // only when the request carried both.
        if (log.isTraceEnabled()) {
            log.trace("The SendBean is: ");
            log.trace(this.toString());
        }
    }

    /**
     * Populate the data send from client app
     * @param soapMessage
     * @param bodyElement
     * @throws SOAPException
     */
    private void populateSendMessage(SOAPMessage soapMessage, SOAPElement bodyElement) throws SOAPException {
        String elementName = bodyElement.getElementName().getLocalName();

        // Names match case-insensitively. Other children are ignored and leave the matching field
        // unchanged, possibly null.
        if (elementName.equalsIgnoreCase("message")) {
            message = new MessageBean(soapMessage, bodyElement);
        } else if (elementName.equalsIgnoreCase("loginUser")) {
            loginUser = new LoginUserBean(bodyElement);
        }
    }

    public void toSoapEnvelope(SOAPEnvelope envelope) throws SOAPException {
        SOAPBody body = envelope.getBody();

        // The send element uses the sg prefix and also gets an xmlns attribute, so the same URN is
        // the default namespace inside it.
        Name bodyName = envelope.createName("send", "sg", getSchemaNamespace());
        SOAPBodyElement bodyElem = body.addBodyElement(bodyName);
        // default namespace
        Name defaultNS = envelope.createName("xmlns");
        bodyElem.addAttribute(defaultNS, getSchemaNamespace());

        // The login user is written before the message, and both must be set.
        getLoginUser().toSoapElement(envelope, bodyElem);
        getMessage().toSoapElement(envelope, bodyElem);
    }

    public SOAPMessage toSoapMessage() throws SOAPException {
        SOAPMessage soapMessage = WebServicesHandler.createSOAPMessage();
        toSoapEnvelope(soapMessage.getSOAPPart().getEnvelope());
        return soapMessage;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SendBean( ");
        // Both loginUser and message must be non-null here.
        sb.append(loginUser.toString());
        sb.append("; ");
        sb.append(message.toString());
        sb.append(" )");
        return sb.toString();
    }

    private String getSchemaNamespace() {
        return "urn:submissionGateway";
    }

}
