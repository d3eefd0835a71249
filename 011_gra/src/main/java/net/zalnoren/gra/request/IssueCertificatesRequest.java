/*
 * Holds a request for two certificates at once, one from a cipher CSR and one from a signature
 * CSR, for a user account together with an otp string. Callers fill it through the setters and
 * then call validate, which turns the first missing or blank field into a BadRequestException. It
 * extends AbstractRequest directly rather than SignedRequest, so it defines no signing data.
 */
package net.zalnoren.gra.request;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.utils.DotNetNaming;

import org.apache.commons.lang.Validate;
import org.bouncycastle.jce.PKCS10CertificationRequest;

public class IssueCertificatesRequest extends AbstractRequest {

    private PKCS10CertificationRequest cipherCsr;
    private String otp;
    private PKCS10CertificationRequest signatureCsr;
    private String userAccount;

    public PKCS10CertificationRequest getCipherCsr() {
        return cipherCsr;
    }

    public void setCipherCsr(PKCS10CertificationRequest cipherCsr) {
        this.cipherCsr = cipherCsr;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public PKCS10CertificationRequest getSignatureCsr() {
        return signatureCsr;
    }

    public void setSignatureCsr(PKCS10CertificationRequest signatureCsr) {
        this.signatureCsr = signatureCsr;
    }

    public String getUserAccount() {
        return userAccount;
    }

    /**
     * A non-null account is stored as returned by DotNetNaming.fromDotNetName, so getUserAccount
     * gives the converted value and not the raw input; null is kept as null and then fails
     * validate.
     */
    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
        if (this.userAccount != null) {
            this.userAccount = DotNetNaming.fromDotNetName(this.userAccount);
        }
    }

    /**
     * Checks run in field order and stop at the first failure, whose Validate message becomes the
     * BadRequestException message with no prefix; a blank userAccount or otp is rejected, not only
     * a null one.
     */
    public void validate() throws BadRequestException {
        try {
            Validate.isTrue(!StringUtils.isBlank(userAccount), "userAccount can not be null or empty");
            Validate.isTrue(!StringUtils.isBlank(otp), "otp can not be null or empty");
            Validate.notNull(cipherCsr, "cipherCsr can not be null");
            Validate.notNull(signatureCsr, "signatureCsr can not be null");
        } catch (Exception e) {
            throw new BadRequestException(e.getMessage());
        }
    }
}
