/*
 * MessageData plus a separate receivedSessionID property, which is distinct from the inherited
 * sessionID and starts null.
 */
package nz.co.aldazo.hms2.connection.global.request;

public class MessageReceivedData extends MessageData {
    private RequestProperty receivedSessionID;

    static final long serialVersionUID = -6913415673821132478L;

    public void setReceivedSessionID(RequestProperty receivedSessionID) {
        this.receivedSessionID = receivedSessionID;
    }

    public RequestProperty getReceivedSessionID() {
        return receivedSessionID;
    }
}
