/*
 * Response carrying one X.509 certificate revocation list, null until setCrl is called.
 */
package net.zalnoren.gra.response;

import java.security.cert.X509CRL;

import net.zalnoren.ResponseImpl;

public class GetCrlResponse extends ResponseImpl {

    private X509CRL crl;

    public X509CRL getCrl() {
        return crl;
    }

    public void setCrl(X509CRL crl) {
        this.crl = crl;
    }
}
