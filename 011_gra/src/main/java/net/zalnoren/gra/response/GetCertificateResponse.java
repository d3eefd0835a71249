/*
 * Response holding an array of X.509 certificates. The setter keeps the caller's array reference,
 * so later changes to that array show through the getter.
 */
package net.zalnoren.gra.response;

import java.security.cert.X509Certificate;

import net.zalnoren.ResponseImpl;

public class GetCertificateResponse extends ResponseImpl {

    private X509Certificate[] certificates;

    public X509Certificate[] getCertificates() {
        return certificates;
    }

    public void setCertificates(X509Certificate[] certificates) {
        this.certificates = certificates;
    }
}
