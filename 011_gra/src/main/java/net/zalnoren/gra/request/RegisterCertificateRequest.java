/*
 * Describes a signed request to register an existing X.509 certificate of a given type for a user
 * account. validate checks the inherited account first and then the type and the certificate.
 * createSigningData repeats those checks and builds the byte sequence used as signing data. The
 * accepted type set includes "smd" as well as the three reissue types.
 */
package net.zalnoren.gra.request;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import net.zalnoren.BadRequestException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class RegisterCertificateRequest extends SignedUserRequest {

    private X509Certificate certificate;
    private String type;

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Lays out the account and type as UTF-8 text, followed directly by the certificate's DER
     * encoding, with no separator or length field. Example: account "user1" and type "dual" give 9
     * text bytes, so a 700-byte certificate is copied from offset 9 and the result is 709 bytes. A
     * failed check here throws IllegalArgumentException from Validate, not BadRequestException.
     */
    public byte[] createSigningData() throws CertificateEncodingException, UnsupportedEncodingException {
        Validate.isTrue(!StringUtils.isBlank(getUserAccount()), "userAccount can not be null or empty");
        Validate.isTrue(!StringUtils.isBlank(type), "type can not be null or empty");

        // Only these four literal values pass, and the comparison is case-sensitive, so "Dual" is
        // rejected.
        Validate.isTrue("cipher".equals(type) || "signature".equals(type) || "dual".equals(type) || "smd"
                .equals(type), "invalid type value '" + type + "'");

        Validate.notNull(certificate, "certificate can not be null");

        String userAccountAndCertType = getUserAccount() + type;
        byte[] userAccountAndCertTypeBuffer = userAccountAndCertType.getBytes("UTF-8");
        byte[] certificateBuffer = certificate.getEncoded();

        byte[] signedData = new byte[userAccountAndCertTypeBuffer.length + certificateBuffer.length];
        System.arraycopy(userAccountAndCertTypeBuffer, 0, signedData, 0, userAccountAndCertTypeBuffer.length);
        System.arraycopy(certificateBuffer, 0, signedData, userAccountAndCertTypeBuffer.length, certificateBuffer.length);

        return signedData;
    }

    @Override
    public void validate() throws BadRequestException {
        // The parent check runs first, so a blank account is reported before any type or
        // certificate problem.
        super.validate();
        try {
            Validate.isTrue(!StringUtils.isBlank(type), "type can not be null or empty");

            Validate.isTrue("cipher".equals(type) || "signature".equals(type) || "dual".equals(type) || "smd"
                    .equals(type), "invalid type value '" + type + "'");

            Validate.notNull(certificate, "certificate can not be null");
        } catch (Exception e) {
            throw new BadRequestException("invalid request: " + e.getMessage());
        }
    }
}
