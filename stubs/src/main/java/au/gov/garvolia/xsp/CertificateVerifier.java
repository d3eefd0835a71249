// Stand-in for the XSP library's CertificateVerifier (not on Maven Central): checks the
// certificate of each signature that SignedContainerProfileService.check finds.
package au.gov.garvolia.xsp;

import java.security.cert.X509Certificate;

public interface CertificateVerifier {

	void verify(X509Certificate certificate) throws CertificateVerificationException, XspException;
}
