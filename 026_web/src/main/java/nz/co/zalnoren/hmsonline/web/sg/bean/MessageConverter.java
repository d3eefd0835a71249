/*
 * Builds an outbound online message from a submission gateway SendBean by copying the login user's
 * credentials, the recipient, the message id, the message type details and the serialised body
 * into a new ZalnorenOnlineMessage. Conversion is a single static pass with no shared state.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import javax.xml.transform.TransformerException;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenUser;
import nz.co.zalnoren.hmsonline.web.bean.MessageType;
import nz.co.zalnoren.hmsonline.web.bean.Sender;

import org.w3c.dom.Element;

/**
 * Message converter for use submission gateway is sending the message to hm online
 * 
 *
 */
public class MessageConverter {

    /**
     * Calls methods on sendBean.getLoginUser() and sendBean.getMessage() without null checks, so a
     * null for either throws. A TransformerException from serialising the body propagates to the
     * caller.
     */
    public static ZalnorenOnlineMessage toHealthinkOnlineMessage(SendBean sendBean) throws TransformerException {
        
        ZalnorenOnlineMessage hlinkMessage = new ZalnorenOnlineMessage();
        
        ZalnorenUser user = new ZalnorenUser();
        hlinkMessage.setZalnorenUser(user);
        // The login user name is used twice: here as the EDI account name, and below as the
        // sender's EDI account.
        user.setEDIAccountName(sendBean.getLoginUser().getUserName());
        user.setPassword(sendBean.getLoginUser().getPassword());
        
        // build the ZalnorenMessage from the send bean
        ZalnorenMessage messageElem = new ZalnorenMessage();
        hlinkMessage.setZalnorenMessage(messageElem);
        Sender sender = new Sender();
        sender.setEDIAccount(sendBean.getLoginUser().getUserName());
        messageElem.setSender(sender);
        messageElem.setRecipient(sendBean.getMessage().getRecipient());
        messageElem.setMessageID(sendBean.getMessage().getMessageId());
        // hard coded delivery mode and encoding
        messageElem.setDeliveryMode("Synchronous");
        messageElem.setEncoding("Base64");
        // DOMUtils turns the content element into a string, which is stored as the body text.
        Element contentElement = sendBean.getMessage().getMessageBody().getContentAsDOMElement();
        String messageBody = DOMUtils.getStringValue(contentElement);
        messageElem.setMessageBody(messageBody);
        
        MessageType msgTypeElem = new MessageType();
        messageElem.setMessageType(msgTypeElem);
        MessageTypeBean messageTypeBean = sendBean.getMessage().getMessageType();
        msgTypeElem.setApplication(messageTypeBean.getApplication());
        // The standard is always HL7, while application, version and event come from the bean's
        // message type.
        msgTypeElem.setStandard("HL7");
        msgTypeElem.setVersion(messageTypeBean.getVersion());
        msgTypeElem.setEvent(messageTypeBean.getEvent());
        
        return hlinkMessage;
    }
}
