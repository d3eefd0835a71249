// Stand-in for the e-health PKI library's ExtendedKeyUsage (not on Maven Central).
package au.gov.garvolia.pki.certificate;

public enum ExtendedKeyUsage {
	OcspSigning("1.3.6.1.5.5.7.3.9");

	private final String oid;

	ExtendedKeyUsage(String oid) {
		this.oid = oid;
	}

	public String getOid() {
		return oid;
	}
}
