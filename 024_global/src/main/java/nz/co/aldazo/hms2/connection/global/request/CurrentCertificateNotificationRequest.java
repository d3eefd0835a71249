/*
 * Notification request that carries a CertificateData. The constructor supplies an empty one, so
 * the getter returns non-null unless setCertificateData is given null.
 */
package nz.co.aldazo.hms2.connection.global.request;

/**
* Notification request that carries the current certificate data.
**/
public class CurrentCertificateNotificationRequest extends NotificationRequest {
    private CertificateData certificateData;

    public CurrentCertificateNotificationRequest() {
        certificateData = new CertificateData();
    }

    public void setCertificateData(CertificateData c) {
        certificateData = c;
    }

    public CertificateData getCertificateData() {
        return certificateData;
    }
}
