/*
 * Holds the CA alias and the certificate serial number for encryption and for signature as four
 * independent RequestProperty references, each with a plain getter and setter. Nothing ties the
 * encryption pair to the signature pair, and each field stays null until its setter is called.
 * CurrentCertificateNotificationRequest creates an empty instance in its constructor.
 */
package nz.co.aldazo.hms2.connection.global.request;

/**
* Holds the CA aliases and certificate serial numbers for encryption and signature.
**/
public class CertificateData {
    private RequestProperty encryptionCAAlias;
    private RequestProperty signatureCAAlias;
    private RequestProperty encryptionCerSerialNumber;
    private RequestProperty signatureCerSerialNumber;

    public void setEncryptionCerSerialNumber(RequestProperty e) {
        encryptionCerSerialNumber = e;
    }

    public RequestProperty getEncryptionCerSerialNumber() {
        return encryptionCerSerialNumber;
    }

    public void setEncryptionCAAlias(RequestProperty e) {
        encryptionCAAlias = e;
    }

    public RequestProperty getEncryptionCAAlias() {
        return encryptionCAAlias;
    }

    public void setSignatureCerSerialNumber(RequestProperty e) {
        signatureCerSerialNumber = e;
    }

    public RequestProperty getSignatureCerSerialNumber() {
        return signatureCerSerialNumber;
    }

    public void setSignatureCAAlias(RequestProperty e) {
        signatureCAAlias = e;
    }

    public RequestProperty getSignatureCAAlias() {
        return signatureCAAlias;
    }
}
