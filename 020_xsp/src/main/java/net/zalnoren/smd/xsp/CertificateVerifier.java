/*
 * Adapts the container library's certificate verification callback to the key manager's
 * certificate validation for one user profile. verify first asks GRACertificateManager to validate
 * the certificate against the stored profile and turns each failure type into
 * CertificateVerificationException. Only if that passes does it check expiry, and only when that
 * check is enabled. XspDecryption uses the default with expiry unchecked for signers and previous
 * keys, while XspEncryption enables expiry for recipient certificates.
 */
package net.zalnoren.smd.xsp;

import au.gov.garvolia.xsp.CertificateVerificationException;
import au.gov.garvolia.xsp.XspException;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import net.zalnoren.gra.util.GraUtils;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.security.GRACertificateManager;

public class CertificateVerifier implements au.gov.garvolia.xsp.CertificateVerifier {

  private UserProfile userProfile;
  /**
   * Off unless setCheckCertificateExpiry(true) is called; it is read on every verify call, so it
   * can be changed between calls.
   */
  private boolean checkCertificateExpiry = false;

  public CertificateVerifier(UserProfile userProfile) {
    this.userProfile = userProfile;
  }

  /**
   * {@inheritDoc}
   * 
   * @param certificate
   * @throws CertificateVerificationException
   */
  public void verify(X509Certificate certificate) throws CertificateVerificationException,
      XspException {
    try {
      GRACertificateManager.getGRAInstance().validateCertificate(this.userProfile, certificate);
    } catch (CommunicationException e) {
      // Communication, security and connection failures share one message; the cause is kept so
      // callers such as XspDecryption can search the chain for the original type.
      throw new CertificateVerificationException("Failed to validate certificate", e);
    } catch (CertificateException e) {
      throw new CertificateVerificationException("The certificate is not valid", e);
    } catch (nz.co.aldazo.hms2.exception.SecurityException e) {
      throw new CertificateVerificationException("Failed to validate certificate", e);
    } catch (ConnectionException e) {
      throw new CertificateVerificationException("Failed to validate certificate", e);
    }

    if (checkCertificateExpiry) {
      try {
        GraUtils.validateCertificateExpiry(certificate);
      } catch (CertificateExpiredException e) {
        // Only the message is carried over, not the CertificateExpiredException itself, so a
        // cause-chain search will not find it.
        throw new CertificateVerificationException(e.getMessage());
      }
    }
  }

  /**
   * Default is false. <br />
   * Enables or disables the certificate expiry check.
   * 
   * @param checkCertificateExpiry
   */
  public void setCheckCertificateExpiry(boolean checkCertificateExpiry) {
    this.checkCertificateExpiry = checkCertificateExpiry;
  }

  /**
   * @return Whether or not enabling certificate expiry check
   */
  public boolean isCheckCertificateExpiry() {
    return this.checkCertificateExpiry;
  }
}
