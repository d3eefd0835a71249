package nz.co.aldazo.hms2.connection.global.request;

/** Interface of all requests passed to the connection service */
public interface ConnectionServiceRequest {

    public RequestProperty getMailbox();

    public RequestProperty getIpAddress();

    public void setIpAddress(RequestProperty ipAddress);

}
