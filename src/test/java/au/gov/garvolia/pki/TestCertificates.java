package au.gov.garvolia.pki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Keys, certificates and CRLs for tests: a self-signed CA issuing organisation certificates. */
public class TestCertificates {

	public static final long DAY = 24L * 3600 * 1000;

	private static long serial = System.currentTimeMillis();

	public final KeyPair keys;

	public final X509Certificate certificate;

	private TestCertificates(KeyPair keys, X509Certificate certificate) throws Exception {
		this.keys = keys;
		this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
	}

	public static TestCertificates ca(String cn) throws Exception {
		KeyPair keys = keyPair();
		X509V3CertificateGenerator g = generator("CN=" + cn, "CN=" + cn, keys, -DAY, 365 * DAY);
		g.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		g.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		return new TestCertificates(keys, g.generate(keys.getPrivate()));
	}

	/** An organisation certificate for the given HPI-O (null for none), valid from start to start + days, both in days from now. */
	public TestCertificates issue(String cn, String hpio, int keyUsage, long startDays, long days) throws Exception {
		KeyPair keys = keyPair();
		X509V3CertificateGenerator g = generator(certificate.getSubjectX500Principal().getName(), "CN=" + cn + ",O=Test", keys,
				startDays * DAY, (startDays + days) * DAY);
		g.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		if (hpio != null)
			g.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(
					GeneralName.uniformResourceIdentifier, "http://ns.electronichealth.net.au/id/hi/hpio/1.0/" + hpio)));
		return new TestCertificates(keys, g.generate(this.keys.getPrivate()));
	}

	/** A cert store holding this CA's CRL, which revokes nothing. */
	public CertStore crlStore() throws Exception {
		X509V2CRLGenerator g = new X509V2CRLGenerator();
		g.setIssuerDN(certificate.getSubjectX500Principal());
		g.setThisUpdate(new Date(System.currentTimeMillis() - DAY));
		g.setNextUpdate(new Date(System.currentTimeMillis() + 30 * DAY));
		g.setSignatureAlgorithm("SHA256withRSA");
		return CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(g.generate(keys.getPrivate()))));
	}

	/** A new key pair and its certificate from the issuer, valid from a minute ago for the days and an hour, in a PKCS12 key store. */
	public static TestCertificates keyStore(File file, String alias, char[] passphrase, String issuer, String subject, int days)
			throws Exception {
		KeyPair keys = keyPair();
		TestCertificates entry = new TestCertificates(keys,
				generator(issuer, subject, keys, -60000, days * DAY + 3600000).generate(keys.getPrivate()));
		store(file, alias, passphrase, keys.getPrivate(), entry.certificate);
		return entry;
	}

	/** Writes a PKCS12 key store of the key and its certificate chain under the alias. */
	public static void store(File file, String alias, char[] passphrase, PrivateKey key, Certificate... chain) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(alias, key, passphrase, chain);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, passphrase);
		}
	}

	/** A certification request of the keys (the BC provider installed). */
	public static PKCS10CertificationRequest csr(String subject, KeyPair keys) throws Exception {
		return new PKCS10CertificationRequest("SHA1withRSA", new X500Principal(subject), keys.getPublic(), null, keys.getPrivate(), "BC");
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/** A certificate generator, valid from now + from to now + to (in ms). */
	public static X509V3CertificateGenerator generator(String issuer, String subject, KeyPair keys, long from, long to) {
		long now = System.currentTimeMillis();
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(serial++));
		g.setIssuerDN(new X500Principal(issuer));
		g.setSubjectDN(new X500Principal(subject));
		g.setNotBefore(new Date(now + from));
		g.setNotAfter(new Date(now + to));
		g.setPublicKey(keys.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		return g;
	}
}
