/*
 * Carries the details of one message through the connection service as a mutable bean. Most fields
 * are RequestProperty values set and read through paired setters and getters, beside two int sizes
 * and a routing flag. Sizes are clamped so they are never negative, and the dotnet getter
 * substitutes the DOTNET_JMS constant when no value was set. Two static helpers convert between
 * Date and the "yyyy-MM-dd HH:mm:ss" text form: parsing goes through one shared formatter guarded
 * by a lock, while formatting builds its own.
 */
package nz.co.aldazo.hms2.connection.global.request;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
* Details of a message handled by the connection service.
**/
public class MessageData {
    private RequestProperty filename;
    private RequestProperty sender;
    private RequestProperty recipient;
    private RequestProperty sendingApplication;
    private RequestProperty senderAlias;
    private RequestProperty recipientAlias;
    private RequestProperty service;
    /**
     * Both sizes start at 0 and stay non-negative, because setSize and setUncompressedSize replace
     * any negative argument with 0.
     */
    private int uncompressedSize;
    private int size;
    private RequestProperty messageType;
    private RequestProperty messageID;
    private RequestProperty otherInfo;
    private RequestProperty responseID;
    private RequestProperty sessionID;
    private RequestProperty businessTxId;
    private RequestProperty time;
    /**
     * A plain boolean, so it reads false until setGatewayRouted(true) is called.
     */
    private boolean gatewayRouted;
    private RequestProperty gatewayLookupMailbox;
    private RequestProperty dotnet;
    private RequestProperty processingId;

    /**
     * Shared marker values for the dotnet field; DOTNET_JMS is also what getDotNet returns while
     * the field is null.
     */
    public static final RequestProperty DOTNET_JMS = new RequestProperty("Y");
    public static final RequestProperty DOTNET_LARGE_FILE = new RequestProperty("L");
    /**
     * SimpleDateFormat keeps parsing state, so this single shared instance is used only inside the
     * synchronized block of getDate.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public void setTime(RequestProperty time) {
        this.time = time;
    }

    public RequestProperty getTime() {
        return time;
    }

    public void setService(RequestProperty service) {
        this.service = service;
    }

    public RequestProperty getService() {
        return service;
    }

    public void setFilename(RequestProperty filename) {
        this.filename = filename;
    }

    public RequestProperty getFilename() {
        return filename;
    }

    public void setSender(RequestProperty sender) {
        this.sender = sender;
    }

    public RequestProperty getSender() {
        return sender;
    }

    public void setRecipient(RequestProperty recipient) {
        this.recipient = recipient;
    }

    public RequestProperty getRecipient() {
        return recipient;
    }

    public void setSize(int size) {
        // Clamps at zero: setSize(-5) stores 0, while setSize(1200) stores 1200.
        if (size < 0)
            this.size = 0;
        else
            this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setUncompressedSize(int uncompressedSize) {
        if (uncompressedSize < 0)
            this.uncompressedSize = 0;
        else
            this.uncompressedSize = uncompressedSize;
    }

    public int getUncompressedSize() {
        return uncompressedSize;
    }

    public void setMessageType(RequestProperty messageType) {
        this.messageType = messageType;
    }

    public RequestProperty getMessageType() {
        return messageType;
    }

    public void setMessageID(RequestProperty messageID) {
        this.messageID = messageID;
    }

    public void setSendingApplication(RequestProperty sendingApplication) {
        this.sendingApplication = sendingApplication;
    }

    public RequestProperty getSendingApplication() {
        return sendingApplication;
    }

    public void setRecipientAlias(RequestProperty recipientAlias) {
        this.recipientAlias = recipientAlias;
    }

    public RequestProperty getRecipientAlias() {
        return recipientAlias;
    }

    public RequestProperty getMessageID() {
        return messageID;
    }

    public void setSessionID(RequestProperty sessionID) {
        this.sessionID = sessionID;
    }

    public RequestProperty getSessionID() {
        return sessionID;
    }

    public void setOtherInfo(RequestProperty otherInfo) {
        this.otherInfo = otherInfo;
    }

    public RequestProperty getOtherInfo() {
        return otherInfo;
    }

    public void setResponseID(RequestProperty responseID) {
        this.responseID = responseID;
    }

    public RequestProperty getResponseID() {
        return responseID;
    }

    public RequestProperty getDotNet() {
        // Null means unset, so callers see DOTNET_JMS by default; a stored value, such as
        // DOTNET_LARGE_FILE, is returned as it is.
        return (dotnet == null) ? DOTNET_JMS : dotnet;
    }

    public void setDotNet(RequestProperty dotnet) {
        this.dotnet = dotnet;
    }

    public boolean isGatewayRouted() {
        return gatewayRouted;
    }

    public void setGatewayRouted(boolean gatewayRouted) {
        this.gatewayRouted = gatewayRouted;
    }

    public void setGatewayLookupMailbox(RequestProperty mailbox) {
        this.gatewayLookupMailbox = mailbox;
    }

    public RequestProperty getGatewayLookupMailbox() {
        return gatewayLookupMailbox;
    }

    public static String getDateString(Date date) {
        String time = null;
        // A new formatter is built on each pass, so no instance is shared across threads; the loop
        // repeats until the text has the pattern's fixed width of 19 characters, which is 14
        // digits (4+2+2 for the date, 2+2+2 for the time) plus 5 separators.
        do {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            time = df.format(date);
        } while (time.length() != 19);
        return time;
    }

    public static Date getDate(String input) throws ParseException {
        // Locks the shared formatter so concurrent callers cannot interleave parses; text that
        // does not match the pattern makes parse throw ParseException to the caller.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.parse(input);
        }
    }

    /**
     * @return the senderAlias
     */
    public RequestProperty getSenderAlias() {
        return senderAlias;
    }

    /**
     * @param senderAlias
     *            the senderAlias to set
     */
    public void setSenderAlias(RequestProperty senderAlias) {
        this.senderAlias = senderAlias;
    }

    public RequestProperty getBusinessTxId() {
        return businessTxId;
    }

    public void setBusinessTxId(RequestProperty businessTxId) {
        this.businessTxId = businessTxId;
    }

    public void setProcessingId(RequestProperty p) {
        processingId = p;
    }

    public RequestProperty getProcessingId() {
        return processingId;
    }

}
