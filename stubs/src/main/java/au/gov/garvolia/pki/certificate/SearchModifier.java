// Stand-in for the e-health PKI library's SearchModifier (not on Maven Central): how a
// subject common name is matched by SearchCriteria.
package au.gov.garvolia.pki.certificate;

public enum SearchModifier {
	StartsWith;

	boolean matches(String value, String wanted) {
		return value != null && value.startsWith(wanted);
	}
}
