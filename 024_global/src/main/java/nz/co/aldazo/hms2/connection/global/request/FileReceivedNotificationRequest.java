/*
 * Notification for a received file that carries a MessageReceivedData, which adds a received
 * session ID to the MessageData fields. The constructor creates an empty one, so the getter
 * returns non-null unless it is replaced.
 */
package nz.co.aldazo.hms2.connection.global.request;

/** Class that holds details of notification requests for received files */
public class FileReceivedNotificationRequest extends FileNotificationRequest {
    private MessageReceivedData messageReceivedData;

    public FileReceivedNotificationRequest() {
        messageReceivedData = new MessageReceivedData();
    }

    public MessageReceivedData getMessageReceivedData() {
        return messageReceivedData;
    }

    public void setMessageReceivedData(MessageReceivedData messageReceivedData) {
        this.messageReceivedData = messageReceivedData;
    }

}
