// Stand-in for the e-health PKI library's CertificateUtils (not on Maven Central): key usage
// check and the HPI-O organisation id that an organisation certificate names in its subject
// alternative name (a URI in the HPI-O namespace).
package au.gov.garvolia.pki.certificate;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

public class CertificateUtils {

	private static final String HPIO_NAMESPACE = "http://ns.electronichealth.net.au/id/hi/hpio/1.0/";

	private static final int URI_NAME = 6;

	/** True when the certificate has no key usage extension or has the given usage set. */
	public static boolean isKeyUsageSupported(X509Certificate certificate, KeyUsage usage) {
		boolean[] keyUsage = certificate.getKeyUsage();
		return keyUsage == null || (keyUsage.length > usage.getBit() && keyUsage[usage.getBit()]);
	}

	/** The HPI-O URI of the certificate's organisation. */
	public static String getOrganisationId(X509Certificate certificate) throws CertificateParsingException {
		Collection<List<?>> names = certificate.getSubjectAlternativeNames();
		if (names != null) {
			for (List<?> name : names) {
				if (((Integer) name.get(0)).intValue() == URI_NAME && ((String) name.get(1)).startsWith(HPIO_NAMESPACE))
					return (String) name.get(1);
			}
		}
		throw new CertificateParsingException("No HPI-O in the certificate of " + certificate.getSubjectX500Principal());
	}
}
