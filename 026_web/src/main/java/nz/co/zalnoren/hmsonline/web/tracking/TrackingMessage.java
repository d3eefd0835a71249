package nz.co.zalnoren.hmsonline.web.tracking;

import java.util.Date;

public class TrackingMessage {

    private static final String TRACKING_MESSAGE_START = "<!-- HMS-XML 1.0";

    private static final String TRACKING_MESSAGE_END = "-->";

    private String sender;

    private String recipient;

    private String messageID;

    private String replyTo;

    private String sendTimeStamp;

    private String receiveTimeStamp;

    private String applicationType;

    private String messageType;

    private String otherData;

    /**
     * @return Returns the sender.
     */
    public String getSender() {
        return sender;
    }

    /**
     * @param sender The sender to set.
     */
    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * @return Returns the recipient.
     */
    public String getRecipient() {
        return recipient;
    }

    /**
     * @param recipient The recipient to set.
     */
    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    /**
     * @return Returns the messageID.
     */
    public String getMessageID() {
        return messageID;
    }

    /**
     * @param messageID The messageID to set.
     */
    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    /**
     * @return Returns the replyTo.
     */
    public String getReplyTo() {
        return replyTo;
    }

    /**
     * @param replyTo The replyTo to set.
     */
    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    /**
     * @return Returns the sendTimeStamp.
     */
    public String getSendTimeStamp() {
        return sendTimeStamp;
    }

    /**
     * @param sendTimeStamp The sendTimeStamp to set.
     */
    public void setSendTimeStamp(String sendTimeStamp) {
        this.sendTimeStamp = sendTimeStamp;
    }

    /**
     * @return Returns the receiveTimeStamp.
     */
    public String getReceiveTimeStamp() {
        return receiveTimeStamp;
    }

    /**
     * @param receiveTimeStamp The receiveTimeStamp to set.
     */
    public void setReceiveTimeStamp(String receiveTimeStamp) {
        this.receiveTimeStamp = receiveTimeStamp;
    }

    /**
     * @return Returns the applicationType.
     */
    public String getApplicationType() {
        return applicationType;
    }

    /**
     * @param applicationType The applicationType to set.
     */
    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    /**
     * @return Returns the messageType.
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * @param messageType The messageType to set.
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * @return Returns the otherData.
     */
    public String getOtherData() {
        return otherData;
    }

    /**
     * @param otherData The otherData to set.
     */
    public void setOtherData(String otherData) {
        this.otherData = otherData;
    }

    public String toXMLString() {
        StringBuffer sb = new StringBuffer();

        sb.append(TRACKING_MESSAGE_START);
        sb.append("\n");
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        sb.append("\n");
        sb.append("<TrackingMessage>"); //start tag
        sb.append("\n");
        sb.append("<Sender>" + sender + "</Sender>");
        sb.append("\n");
        sb.append("<Recipient>" + recipient + "</Recipient>");
        sb.append("\n");
        sb.append("<MessageID>" + messageID + "</MessageID>");
        sb.append("\n");
        sb.append("<ReplyTo>" + replyTo + "</ReplyTo>");
        sb.append("\n");
        sb.append("<SendTimeStamp>" + sendTimeStamp + "</SendTimeStamp>");
        sb.append("\n");
        sb.append("<ReceiveTimeStamp>" + receiveTimeStamp + "</ReceiveTimeStamp>");
        sb.append("\n");
        sb.append("<ApplicationType>" + applicationType + "</ApplicationType>");
        sb.append("\n");
        sb.append("<MessageType>" + messageType + "</MessageType>");
        sb.append("\n");
        sb.append("<OtherData>" + otherData + "</OtherData>");
        sb.append("\n");
        sb.append("</TrackingMessage>");
        sb.append("\n");
        sb.append(TRACKING_MESSAGE_END);
        sb.append("\n");
        return sb.toString();
    }

    public static void main(String[] args) {

        TrackingMessage msg = new TrackingMessage();
        msg.setSender("Bertrand");
        msg.setRecipient("HEALTHPAC");
        msg.setMessageID("hereismessageID");
        msg.setReplyTo("replyTohermessageID");
        msg.setSendTimeStamp(new Date() + "");
        msg.setApplicationType("SPECAUTH");
        msg.setMessageType("Enquiry");
        msg.setOtherData("AA");

        System.out.print(msg.toXMLString());

    }

}
