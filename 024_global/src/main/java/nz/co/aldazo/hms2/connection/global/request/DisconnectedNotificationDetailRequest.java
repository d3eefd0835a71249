/*
 * Disconnection notification that adds a ConnectionResultDetailData holding the conversation's
 * counts and error flags. Unlike the inherited status, that object starts null until it is set.
 */
package nz.co.aldazo.hms2.connection.global.request;

/** Class that holds detailed disconnection notification request details */
public class DisconnectedNotificationDetailRequest extends DisconnectedNotificationRequest {
    private ConnectionResultDetailData connectionResultDetailData;

    public ConnectionResultDetailData getConnectionResultDetailData() {
        return connectionResultDetailData;
    }

    public void setConnectionResultDetailData(ConnectionResultDetailData connectionResultDetailData) {
        this.connectionResultDetailData = connectionResultDetailData;
    }
}
