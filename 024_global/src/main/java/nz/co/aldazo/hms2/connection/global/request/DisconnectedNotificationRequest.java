/*
 * Disconnection notification that carries a ConnectionStatusType. It starts as an empty status
 * with null text, which prints as "null" until setStatus replaces it.
 */
package nz.co.aldazo.hms2.connection.global.request;

/** Class that holds notification request details */
public class DisconnectedNotificationRequest extends NotificationRequest {
    private ConnectionStatusType status;

    public DisconnectedNotificationRequest() {
        status = new ConnectionStatusType();
    }

    public ConnectionStatusType getStatus() {
        return status;
    }

    public void setStatus(ConnectionStatusType r) {
        status = r;
    }
}
