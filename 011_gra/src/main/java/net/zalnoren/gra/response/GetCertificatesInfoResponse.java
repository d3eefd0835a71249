/*
 * Response holding an array of CertificateInfo entries, with the array reference stored and
 * returned unchanged.
 */
package net.zalnoren.gra.response;

import net.zalnoren.ResponseImpl;

public class GetCertificatesInfoResponse extends ResponseImpl {

    private CertificateInfo[] certInfos;

    public CertificateInfo[] getCertInfos() {
        return certInfos;
    }

    public void setCertInfos(CertificateInfo[] certInfos) {
        this.certInfos = certInfos;
    }
}
