/*
 * Request data for a certificate activation notification. It adds a certificate's issuer DN,
 * serial number and type, each as a RequestProperty, to the session, client version, mailbox and
 * IP address fields inherited through NotificationRequest. The setters store the given references
 * unchanged and the getters return them, so all three stay null until set.
 */
package nz.co.aldazo.hms2.connection.global.request;

/**
* This class is the Certificate activation request object.
**/
public class CertificateActivationRequest extends NotificationRequest {
    private RequestProperty certificateIssuerDN;
    private RequestProperty certificateSerialNumber;
    private RequestProperty certificateType;

    public RequestProperty getCertificateIssuerDN() {
        return certificateIssuerDN;
    }

    public void setCertificateIssuerDN(RequestProperty certificateIssuerDN) {
        this.certificateIssuerDN = certificateIssuerDN;
    }

    public RequestProperty getCertificateSerialNumber() {
        return certificateSerialNumber;
    }

    public void setCertificateSerialNumber(RequestProperty certificateSerialNumber) {
        this.certificateSerialNumber = certificateSerialNumber;
    }

    public RequestProperty getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(RequestProperty certificateType) {
        this.certificateType = certificateType;
    }
}
