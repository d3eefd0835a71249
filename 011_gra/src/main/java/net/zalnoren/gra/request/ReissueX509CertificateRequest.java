/*
 * ReissueCertificateRequest variant whose signing data is only the CSR's DER encoding, leaving out
 * account and type; validate is inherited, so both are still required.
 */
package net.zalnoren.gra.request;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.Validate;
import org.bouncycastle.jce.PKCS10CertificationRequest;

public class ReissueX509CertificateRequest extends ReissueCertificateRequest {

    @Override
    public byte[] createSigningData() throws UnsupportedEncodingException {
        PKCS10CertificationRequest csr = getCsr();
        Validate.notNull(csr, "csr can not be null");
        return csr.getEncoded();
    }
}
