// Stand-in for the e-health PKI library's ValidationResult (not on Maven Central): the status of
// a certificate validation and its error messages.
package au.gov.garvolia.pki.certificate;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {

	private ValidationStatus status;

	private final List<String> errorMessages = new ArrayList<String>();

	public ValidationResult() {
	}

	public ValidationResult(ValidationStatus status, String errorMessage) {
		this.status = status;
		addErrorMessage(errorMessage);
	}

	public ValidationStatus getStatus() {
		return status;
	}

	public void setStatus(ValidationStatus status) {
		this.status = status;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public void addErrorMessage(String errorMessage) {
		errorMessages.add(errorMessage);
	}
}
