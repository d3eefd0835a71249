/*
 * Base implementation of ConnectionServiceRequest that stores a mailbox and an IP address as
 * RequestProperty references. NotificationRequest extends it, so each notification request in this
 * package carries both values, and both are null until set.
 */
package nz.co.aldazo.hms2.connection.global.request;

/** Base request that holds the mailbox and IP address */
public class ConnectionServiceRequestImpl implements ConnectionServiceRequest {
    private RequestProperty mailbox;
    private RequestProperty ipAddress;

    public ConnectionServiceRequestImpl() {
        super();
    }

    public RequestProperty getMailbox() {
        return mailbox;
    }

    public void setMailbox(RequestProperty mailbox) {
        this.mailbox = mailbox;
    }

    public void setIpAddress(RequestProperty ipAddress) {
        this.ipAddress = ipAddress;
    }

    public RequestProperty getIpAddress() {
        return ipAddress;
    }
}
