/*
 * Base of the certificate and disconnection notification requests here. It adds a session ID and a
 * client version to the mailbox and IP address from ConnectionServiceRequestImpl, and both new
 * fields start null.
 */
package nz.co.aldazo.hms2.connection.global.request;

/** Base notification request that holds the session ID and client version */
public class NotificationRequest extends ConnectionServiceRequestImpl {
    private RequestProperty sessionID;
    private RequestProperty clientVersion;

    public RequestProperty getSessionID() {
        return sessionID;
    }

    public void setSessionID(RequestProperty sessionID) {
        this.sessionID = sessionID;
    }

    public RequestProperty getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(RequestProperty clientVersion) {
        this.clientVersion = clientVersion;
    }
}
