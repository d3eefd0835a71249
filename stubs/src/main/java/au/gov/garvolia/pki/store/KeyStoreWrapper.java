// Stand-in for the e-health PKI library's KeyStoreWrapper (not on Maven Central): searches a
// java.security.KeyStore for certificates and private credentials.
package au.gov.garvolia.pki.store;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500PrivateCredential;

import au.gov.garvolia.pki.certificate.SearchCriteria;

public class KeyStoreWrapper {

	private final KeyStore keyStore;

	private final char[] password;

	public KeyStoreWrapper(KeyStore keyStore, char[] password) {
		this.keyStore = keyStore;
		this.password = password;
	}

	public KeyStore getInternalStore() {
		return keyStore;
	}

	public X500PrivateCredential getPrivateCredential(X509Certificate certificate) {
		for (X500PrivateCredential credential : privateCredentials()) {
			if (credential.getCertificate().equals(certificate))
				return credential;
		}
		return null;
	}

	public X500PrivateCredential getPrivateCredential(SearchCriteria searchCriteria) {
		Collection<X500PrivateCredential> found = findPrivateCredentials(searchCriteria);
		return found.isEmpty() ? null : found.iterator().next();
	}

	public Collection<X500PrivateCredential> findPrivateCredentials(SearchCriteria searchCriteria) {
		List<X500PrivateCredential> found = new ArrayList<X500PrivateCredential>();
		for (X500PrivateCredential credential : privateCredentials()) {
			if (searchCriteria.match(credential.getCertificate()))
				found.add(credential);
		}
		return found;
	}

	public X509Certificate getCertificate(X509CertSelector selector) {
		Collection<X509Certificate> found = findCertificates(selector);
		return found.isEmpty() ? null : found.iterator().next();
	}

	public Collection<X509Certificate> findCertificates(X509CertSelector selector) {
		List<X509Certificate> found = new ArrayList<X509Certificate>();
		try {
			for (String alias : Collections.list(keyStore.aliases())) {
				if (keyStore.getCertificate(alias) instanceof X509Certificate && selector.match(keyStore.getCertificate(alias)))
					found.add((X509Certificate) keyStore.getCertificate(alias));
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Key store can't be read", e);
		}
		return found;
	}

	private List<X500PrivateCredential> privateCredentials() {
		List<X500PrivateCredential> credentials = new ArrayList<X500PrivateCredential>();
		try {
			for (String alias : Collections.list(keyStore.aliases())) {
				if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate)
					credentials.add(new X500PrivateCredential((X509Certificate) keyStore.getCertificate(alias),
							(PrivateKey) keyStore.getKey(alias, password), alias));
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Key store can't be read", e);
		}
		return credentials;
	}
}
