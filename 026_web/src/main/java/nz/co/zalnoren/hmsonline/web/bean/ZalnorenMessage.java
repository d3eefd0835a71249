package nz.co.zalnoren.hmsonline.web.bean;

import org.apache.commons.codec.binary.Base64;

/** Representation of message data: addressing, type, encoding and body. */
public class ZalnorenMessage {

    private Sender sender;
    private String recipient;
    private String messageId;
    private MessageType messageType;
    private String encoding;
    private String deliveryMode;
    private String failAction;
    private String messageBody;
    private Response response;

    public Sender getSender() {
        return sender;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getMessageID() {
        return messageId;
    }

    public void setMessageID(String messageId) {
        this.messageId = messageId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(String deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public String getFailAction() {
        return failAction;
    }

    public void setFailAction(String failAction) {
        this.failAction = failAction;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    /**
     * @return the message body as bytes: the body itself for the "Literal" encoding,
     *         otherwise the body decoded from base64.
     */
    public byte[] getDecodedMessageBody() {
        if (messageBody == null) {
            return new byte[0];
        }
        if ("Literal".equalsIgnoreCase(encoding)) {
            return messageBody.getBytes();
        }
        return Base64.decodeBase64(messageBody);
    }

}
