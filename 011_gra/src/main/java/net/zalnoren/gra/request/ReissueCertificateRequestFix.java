/*
 * Models a request to reissue a certificate for a user account, carrying a PKCS#10 certification
 * request and a key type, and builds the bytes a signature over the request covers. Both
 * createSigningData and validate require type to be cipher, signature or dual and csr to be set.
 */
package net.zalnoren.gra.request;

import java.io.UnsupportedEncodingException;

import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;

import org.apache.commons.lang.Validate;
import org.bouncycastle.jce.PKCS10CertificationRequest;

public class ReissueCertificateRequestFix extends SignedUserRequest {

    private PKCS10CertificationRequest csr;
    /**
     * Must be cipher, signature or dual; any other value fails both createSigningData and
     * validate.
     */
    private String type;

    public PKCS10CertificationRequest getCsr() {
        return csr;
    }

    public void setCsr(PKCS10CertificationRequest csr) {
        this.csr = csr;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte[] createSigningData() throws UnsupportedEncodingException {
        Validate.isTrue(!StringUtils.isBlank(getUserAccount()), "userAccount can not be null or empty");
        Validate.isTrue(!StringUtils.isBlank(type), "type can not be null or empty");

        Validate.isTrue("cipher".equals(type) || "signature".equals(type) || "dual"
                .equals(type), "invalid type value '" + type + "'");

        Validate.notNull(csr, "csr can not be null");

        // Account and type are joined with no separator, so account "ab" with type "dual" gives
        // the six UTF-8 bytes "abdual", followed directly by the encoded CSR.
        StringBuffer signingData = new StringBuffer(getUserAccount());
        byte[] csrEncoded = csr.getEncoded();
        signingData.append(type);
        byte[] userAccountAndType = signingData.toString().getBytes("UTF-8");

        byte[] signedData = new byte[userAccountAndType.length + csrEncoded.length];
        System.arraycopy(userAccountAndType, 0, signedData, 0, userAccountAndType.length);
        System.arraycopy(csrEncoded, 0, signedData, userAccountAndType.length, csrEncoded.length);
        return signedData;
    }

    @Override
    public void validate() throws BadRequestException {
        // A failed check here is rethrown as BadRequestException with its message, so
        // super.validate runs only after this class's fields pass.
        try {
            Validate.isTrue(!StringUtils.isBlank(type), "type can not be null or empty");

            Validate.isTrue("cipher".equals(type) || "signature".equals(type) || "dual"
                    .equals(type), "invalid type value '" + type + "'");

            Validate.notNull(csr, "csr can not be null");
        } catch (Exception e) {
            throw new BadRequestException("invalid request: " + e.getMessage());
        }
        super.validate();
    }
}
