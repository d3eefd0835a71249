/*
 * Notification for a sent file that carries a MessageData. The constructor creates an empty one,
 * so the getter returns non-null unless it is set to null.
 */
package nz.co.aldazo.hms2.connection.global.request;

public class FileSentNotificationRequest extends FileNotificationRequest {
    private MessageData messageSentData;

    public FileSentNotificationRequest() {
        messageSentData = new MessageData();
    }

    public MessageData getMessageSentData() {
        return messageSentData;
    }

    public void setMessageSentData(MessageData messageSentData) {
        this.messageSentData = messageSentData;
    }
}
