// Stand-in for the XSP library's XspFactory (not on Maven Central): hands out the signed and
// encrypted container services of the XSP profile, built on Apache Santuario (xmlsec).
package au.gov.garvolia.xsp;

public class XspFactory {

	private static final XspFactory INSTANCE = new XspFactory();

	static {
		org.apache.xml.security.Init.init();
	}

	public static XspFactory getInstance() {
		return INSTANCE;
	}

	public EncryptedContainerProfileService getEncryptedContainerProfileService(XspVersion version) {
		return new EncryptedContainerProfileService();
	}

	public SignedContainerProfileService getSignedContainerProfileService(XspVersion version) {
		return new SignedContainerProfileService();
	}
}
