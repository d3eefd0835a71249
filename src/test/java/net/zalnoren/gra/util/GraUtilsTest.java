package net.zalnoren.gra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import au.gov.garvolia.pki.TestCertificates;

import net.zalnoren.gra.PKCS10CertificationRequestEditor;
import net.zalnoren.gra.request.InvalidDnException;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class GraUtilsTest {

	static final long DAY = 86400000L;
	static KeyPair keys;

	@BeforeAll
	static void setUp() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		keys = TestCertificates.keyPair();
	}

	static X509Certificate certificate(long from, long to) throws Exception {
		return certificate("CN=test", from, to);
	}

	static X509Certificate certificate(String subject, long from, long to) throws Exception {
		return TestCertificates.generator("CN=Test CA", subject, keys, from, to).generate(keys.getPrivate(), "BC");
	}

	@Test
	void certificateDates() throws Exception {
		GraUtils.validateCertificateDate(certificate(-DAY, DAY));
		assertThrows(CertificateExpiredException.class, () -> GraUtils.validateCertificateDate(certificate(-2 * DAY, -DAY)));
		assertThrows(CertificateNotYetValidException.class, () -> GraUtils.validateCertificateDate(certificate(DAY, 2 * DAY)));
		GraUtils.validateCertificateExpiry(certificate(DAY, 2 * DAY));
		assertThrows(CertificateExpiredException.class, () -> GraUtils.validateCertificateExpiry(certificate(-2 * DAY, -DAY)));
	}

	@Test
	void distinguishedNames() throws Exception {
		X509Certificate complete = certificate("CN=Clinic, O=Zalnoren, L=Auckland, ST=Auckland, C=NZ, EMAILADDRESS=admin@clinic.example", -DAY, DAY);
		DnValidator.validate(complete.getSubjectX500Principal().toString());
		X509Certificate noState = certificate("CN=Clinic, O=Zalnoren, L=Auckland, C=NZ, EMAILADDRESS=admin@clinic.example", -DAY, DAY);
		InvalidDnException missing = assertThrows(InvalidDnException.class,
				() -> DnValidator.validate(noState.getSubjectX500Principal().toString()));
		assertTrue(missing.getMessage().contains("ST"));
		X509Certificate noEmail = certificate("CN=Clinic, O=Zalnoren, L=Auckland, ST=Auckland, C=NZ", -DAY, DAY);
		assertThrows(InvalidDnException.class, () -> DnValidator.validate(noEmail.getSubjectX500Principal().toString()));
		assertEquals(new X500Principal("EMAILADDRESS=a@b.example, CN=x"), GraUtils.toX500Principal("E=a@b.example, CN=x"));
	}

	@Test
	void crlDownload() throws Exception {
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(new X500Principal("CN=Test CA"));
		generator.setThisUpdate(new Date());
		generator.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		generator.addCRLEntry(BigInteger.valueOf(42), new Date(), 0);
		generator.setSignatureAlgorithm("SHA256withRSA");
		final byte[] crl = generator.generate(keys.getPrivate(), "BC").getEncoded();

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/ca.crl", exchange -> {
			exchange.sendResponseHeaders(200, crl.length);
			OutputStream out = exchange.getResponseBody();
			out.write(crl);
			out.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			X509CRL downloaded = GraUtils.downloadCrl(base + "/ca.crl");
			assertNotNull(downloaded.getRevokedCertificate(BigInteger.valueOf(42)));
			downloaded.verify(keys.getPublic());
			CrlDownloadException missing = assertThrows(CrlDownloadException.class, () -> GraUtils.downloadCrl(base + "/none.crl"));
			assertTrue(missing.getMessage().contains("404"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void pkcs10Editor() throws Exception {
		PKCS10CertificationRequest csr = TestCertificates.csr("CN=testedi", keys);
		PKCS10CertificationRequestEditor editor = new PKCS10CertificationRequestEditor();
		editor.setAsText(new String(Base64.encode(csr.getEncoded()), "US-ASCII"));
		PKCS10CertificationRequest read = (PKCS10CertificationRequest) editor.getValue();
		assertArrayEquals(csr.getEncoded(), read.getEncoded());
		assertTrue(read.verify("BC"));
	}
}
