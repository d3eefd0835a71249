// Stand-in for the e-health PKI library's SearchCriteria (not on Maven Central): an
// X509CertSelector that can also match the subject common name.
package au.gov.garvolia.pki.certificate;

import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class SearchCriteria extends X509CertSelector {

	private String subjectCommonName;

	private SearchModifier modifier;

	public void setSubjectCommonName(String subjectCommonName, SearchModifier modifier) {
		this.subjectCommonName = subjectCommonName;
		this.modifier = modifier;
	}

	@Override
	public boolean match(Certificate cert) {
		if (!super.match(cert))
			return false;
		if (subjectCommonName == null)
			return true;
		try {
			LdapName name = new LdapName(((X509Certificate) cert).getSubjectX500Principal().getName());
			for (Rdn rdn : name.getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType()) && modifier.matches(rdn.getValue().toString(), subjectCommonName))
					return true;
			}
		} catch (InvalidNameException e) {
			// a name that can't be read matches nothing
		}
		return false;
	}
}
