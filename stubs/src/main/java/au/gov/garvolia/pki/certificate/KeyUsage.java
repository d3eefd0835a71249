// Stand-in for the e-health PKI library's KeyUsage (not on Maven Central): the key usage bits
// that EHealthPKI searches and checks, numbered as in the X.509 keyUsage extension.
package au.gov.garvolia.pki.certificate;

public enum KeyUsage {
	DigitalSignature(0),
	KeyEncipherment(2);

	private final int bit;

	KeyUsage(int bit) {
		this.bit = bit;
	}

	int getBit() {
		return bit;
	}

	/** A template for X509CertSelector.setKeyUsage with only this usage set. */
	public boolean[] getBitSetTemplate() {
		boolean[] template = new boolean[9];
		template[bit] = true;
		return template;
	}
}
