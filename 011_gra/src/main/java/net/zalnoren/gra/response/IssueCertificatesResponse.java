/*
 * Response holding two X.509 certificate chains, one named cipher and one named signature, plus a
 * transaction id string. Each field stays null until set. The arrays are stored by reference, so
 * the getters return the same arrays the setters received.
 */
package net.zalnoren.gra.response;

import java.security.cert.X509Certificate;

import net.zalnoren.ResponseImpl;

public class IssueCertificatesResponse extends ResponseImpl {

    private X509Certificate[] cipherCertificateChain;
    private X509Certificate[] signatureCertificateChain;
    private String transactionID;

    public X509Certificate[] getCipherCertificateChain() {
        return cipherCertificateChain;
    }

    public void setCipherCertificateChain(X509Certificate[] cipherCertificateChain) {
        this.cipherCertificateChain = cipherCertificateChain;
    }

    public X509Certificate[] getSignatureCertificateChain() {
        return signatureCertificateChain;
    }

    public void setSignatureCertificateChain(X509Certificate[] signatureCertificateChain) {
        this.signatureCertificateChain = signatureCertificateChain;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }
}
