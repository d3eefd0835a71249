// Stand-in for the e-health PKI library's ValidationCriteria (not on Maven Central): whether a
// certificate found in a search must have validated.
package au.gov.garvolia.pki.certificate;

import java.security.cert.X509Certificate;

public class ValidationCriteria {

	private final boolean validate;

	private ValidationCriteria(boolean validate) {
		this.validate = validate;
	}

	public static ValidationCriteria noValidation() {
		return new ValidationCriteria(false);
	}

	public static ValidationCriteria doValidation() {
		return new ValidationCriteria(true);
	}

	public boolean isValidationSatisfied(ValidationResult result, X509Certificate certificate, ValidationListener listener) {
		if (!validate || result.getStatus() == ValidationStatus.Valid)
			return true;
		if (listener != null)
			listener.validationFailed(certificate, result);
		return false;
	}
}
