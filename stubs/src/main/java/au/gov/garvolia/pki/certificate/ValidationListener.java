// Stand-in for the e-health PKI library's ValidationListener (not on Maven Central): told of
// each certificate that a ValidationCriteria refuses.
package au.gov.garvolia.pki.certificate;

import java.security.cert.X509Certificate;

public interface ValidationListener {

	void validationFailed(X509Certificate certificate, ValidationResult result);
}
