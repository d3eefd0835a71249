package au.gov.garvolia.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500PrivateCredential;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import au.gov.garvolia.pki.certificate.SearchCriteria;
import au.gov.garvolia.pki.certificate.SearchModifier;
import au.gov.garvolia.pki.certificate.ValidationCriteria;
import au.gov.garvolia.pki.certificate.ValidationStatus;
import au.gov.garvolia.pki.store.KeyStoreWrapper;

class EHealthPKITest {

	static TestCertificates ca, signer, recipient, expired, stranger;

	static EHealthPKI pki;

	@BeforeAll
	static void keyStore() throws Exception {
		ca = TestCertificates.ca("Test CA");
		signer = ca.issue("Clinic signing", null, KeyUsage.digitalSignature, -1, 100);
		recipient = ca.issue("Hospital", null, KeyUsage.keyEncipherment, -1, 100);
		expired = ca.issue("Old clinic", null, KeyUsage.digitalSignature, -200, 100);
		stranger = TestCertificates.ca("Other CA").issue("Outsider", null, KeyUsage.digitalSignature, -1, 100);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		char[] pw = "pw".toCharArray();
		ks.setCertificateEntry("ca", ca.certificate);
		ks.setCertificateEntry("hospital", recipient.certificate);
		ks.setKeyEntry("old", expired.keys.getPrivate(), pw, new Certificate[] { expired.certificate, ca.certificate });
		ks.setKeyEntry("clinic", signer.keys.getPrivate(), pw, new Certificate[] { signer.certificate, ca.certificate });
		pki = new EHealthPKI(Collections.singletonList(new KeyStoreWrapper(ks, pw)), Collections.singletonList(ca.crlStore()));
	}

	@Test
	void findsCredentialAndCertificateAndValidatesTheirPath() throws Exception {
		X500PrivateCredential credential = pki.getSigningCredential("Clinic", ValidationCriteria.doValidation());
		assertEquals(signer.certificate, credential.getCertificate());
		assertEquals(signer.keys.getPrivate(), credential.getPrivateKey());

		assertEquals(recipient.certificate,
				pki.getEncryptingCertificate("Hosp", SearchModifier.StartsWith, ValidationCriteria.doValidation(), null));
		assertEquals(Collections.singletonList(signer.certificate), pki.buildCertPath(signer.certificate).getCertificates());
		assertEquals(ValidationStatus.Valid, pki.validateSigningCertificate(signer.certificate).getStatus());
	}

	@Test
	void refusesExpiredUntrustedAndWrongUsageCertificates() {
		SearchCriteria oldClinic = new SearchCriteria();
		oldClinic.setSubjectCommonName("Old", SearchModifier.StartsWith);
		List<X509Certificate> refused = new ArrayList<X509Certificate>();
		assertNull(pki.getPrivateCredential(oldClinic, ValidationCriteria.doValidation(), (cert, result) -> refused.add(cert)));
		assertEquals(Collections.singletonList(expired.certificate), refused);
		assertEquals(ValidationStatus.Invalid, pki.validateCertificate(expired.certificate).getStatus());

		assertEquals(ValidationStatus.Invalid, pki.validateCertificate(stranger.certificate).getStatus());

		assertEquals(ValidationStatus.Invalid, pki.validateSigningCertificate(recipient.certificate).getStatus());
		assertTrue(pki.validateSigningCertificate(recipient.certificate).getErrorMessages().get(0).contains("signature usage"));
	}
}
