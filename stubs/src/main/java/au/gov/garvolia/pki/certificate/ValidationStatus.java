// Stand-in for the e-health PKI library's ValidationStatus (not on Maven Central).
package au.gov.garvolia.pki.certificate;

public enum ValidationStatus {
	Valid,
	Invalid,
	Unknown
}
