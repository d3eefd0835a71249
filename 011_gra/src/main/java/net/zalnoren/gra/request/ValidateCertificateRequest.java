/*
 * Request that pairs an X.509 certificate with a user account and sits outside the SignedRequest
 * hierarchy, extending AbstractRequest directly. The account is stored through
 * DotNetNaming.fromDotNetName, as in the other requests here. validate reports a missing
 * certificate before a blank account and puts the bare Validate message in the
 * BadRequestException.
 */
package net.zalnoren.gra.request;

import java.security.cert.X509Certificate;

import net.zalnoren.AbstractRequest;
import net.zalnoren.BadRequestException;
import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.utils.DotNetNaming;

import org.apache.commons.lang.Validate;

public class ValidateCertificateRequest extends AbstractRequest {

    /**
     * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 6429135282276901055L;
    private String userAccount;
    private X509Certificate certificate;

    public void validate() throws BadRequestException {
        try {
            Validate.notNull(certificate, "certificate can not be null");
            Validate.isTrue(!StringUtils.isBlank(userAccount),
                    "userAccount can not be null or empty");
        } catch (Exception e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
        if (this.userAccount != null) {
            this.userAccount = DotNetNaming.fromDotNetName(this.userAccount);
        }
    }

    public String getUserAccount() {
        return userAccount;
    }
}
