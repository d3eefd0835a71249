package nz.co.zalnoren.hmsonline.web.bean;

/** Representation of Response data. */
public class Response {

    private String messageId;
    private String responseCode;

    public String getMessageID() {
        return messageId;
    }

    public void setMessageID(String messageId) {
        this.messageId = messageId;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

}
