package net.zalnoren.smd.xsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.security.auth.x500.X500Principal;

import au.gov.garvolia.pki.TestCertificates;
import au.gov.garvolia.xsp.CertificateVerificationException;
import net.zalnoren.gra.UserGroupConstants;
import net.zalnoren.gra.client.GraConnectionClient;
import net.zalnoren.gra.server.GraServer;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.EncryptionException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.security.EncryptorFactory;
import nz.co.aldazo.hms2.security.GRACertificateManager;
import nz.co.aldazo.hms2.security.GRAKeyManager;
import nz.co.aldazo.hms2.security.IEncryptor;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XspEncryptorTest {

	static final String CLINIC = "^1.2.36.1.2001.1003.0.8003620000000001^ISO", HOSPITAL = "^1.2.36.1.2001.1003.0.8003620000000002^ISO";

	static final int DUAL = KeyUsage.digitalSignature | KeyUsage.keyEncipherment;

	@TempDir
	static File home;

	static GraServer gra;

	static TestCertificates clinic, hospital, unregistered;

	static UserProfile clinicProfile, hospitalProfile;

	static String previousHome;

	@BeforeAll
	static void setUp() throws Exception {
		gra = new GraServer("gra");
		String url = "http://127.0.0.1:" + gra.start(0);
		gra.addUser("ra", "otp", UserGroupConstants.RA_USER);
		gra.addUser("clinic", null, UserGroupConstants.END_USER);
		gra.addUser("hospital", null, UserGroupConstants.END_USER);
		write("system.profile", GRACertificateManager.URL + "=" + url + "\n" + GRACertificateManager.RA_USER + "=ra\n"
				+ SystemProfile.USER_PROFILES + "=clinic,hospital\n");
		previousHome = System.setProperty("hms.home", home.getPath());

		TestCertificates ca = TestCertificates.ca("Test CA");
		clinic = ca.issue("Clinic", "8003620000000001", DUAL, -1, 100);
		hospital = ca.issue("Hospital", "8003620000000002", DUAL, -1, 100);
		unregistered = ca.issue("Hospital", "8003620000000002", DUAL, -1, 100);

		// the RA gets its certificates from the GRA, then activates those the organisations register
		GraConnectionClient client = new GraConnectionClient();
		client.setUrl(url);
		client.setGraContextName("gra");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair ra = generator.generateKeyPair();
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest("SHA256withRSA", new X500Principal("CN=ra"), ra.getPublic(), null, ra.getPrivate());
		client.issueCertificateResponse("ra", "otp", csr, csr);
		for (Object[] org : new Object[][] { { "clinic", clinic }, { "hospital", hospital } }) {
			TestCertificates keys = (TestCertificates) org[1];
			client.registerCertificate((String) org[0], "signature", keys.keys.getPrivate(), keys.certificate);
			client.activateCertificate((String) org[0], "ra", keys.certificate.getIssuerX500Principal().getName(),
					keys.certificate.getSerialNumber(), "signature", ra.getPrivate());
		}
		client.stop();

		keys("clinic", clinic);
		keys("hospital", hospital);
		clinicProfile = SystemProfile.getUserProfileByName("clinic");
		clinicProfile.setPassphrase("clinic".toCharArray());
		hospitalProfile = SystemProfile.getUserProfileByName("hospital");
		hospitalProfile.setPassphrase("hospital".toCharArray());
	}

	@AfterAll
	static void tearDown() {
		gra.stop();
		if (previousHome == null)
			System.clearProperty("hms.home");
		else
			System.setProperty("hms.home", previousHome);
	}

	static void write(String name, String text) throws Exception {
		Writer out = new FileWriter(new File(home, name));
		out.write(text);
		out.close();
	}

	/** The user profile of an organisation, whose signature key store holds the organisation's key. */
	static void keys(String name, TestCertificates keys) throws Exception {
		File directory = new File(home, name + "-keys");
		directory.mkdirs();
		write(name + ".profile", UserProfile.MAILBOX + "=" + name + "\n" + GRAKeyManager.KEYS_DIRECTORY + "="
				+ directory.getPath().replace('\\', '/') + "\n");
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(name, keys.keys.getPrivate(), name.toCharArray(), new Certificate[] { keys.certificate });
		OutputStream out = new FileOutputStream(new File(directory, "signature.p12"));
		store.store(out, name.toCharArray());
		out.close();
	}

	static MessageProxy message(byte[] content, TestCertificates recipient) {
		MessageProxy proxy = new MessageProxy();
		proxy.setContent(content);
		proxy.setSender("clinic");
		proxy.setSenderAlias(CLINIC);
		proxy.setRecipientAlias(HOSPITAL);
		proxy.setEncryptionCertificate(recipient.certificate);
		proxy.setEncryptionInterface("XSP");
		return proxy;
	}

	static IEncryptor xsp(MessageProxy proxy) throws Exception {
		return new EncryptorFactory().createEncryptor(proxy.getEncryptionInterface());
	}

	@Test
	void signsAndEncryptsThenDecryptsAndVerifies() throws Exception {
		byte[] content = "MSH|^~\\&|clinic|hospital\r".getBytes("UTF-8");
		MessageProxy proxy = message(content, hospital);
		xsp(proxy).encrypt(proxy, clinicProfile);
		String sent = new String(proxy.getContent(), "UTF-8");
		assertTrue(sent.contains("encryptedPayload"));
		assertFalse(sent.contains("|clinic|hospital"));
		byte[] digest = proxy.getDigest();

		xsp(proxy).decrypt(proxy, hospitalProfile);
		assertEquals(new String(content, "UTF-8"), new String(proxy.getContent(), "UTF-8"));
		assertArrayEquals(digest, proxy.getDigest());

		// only the recipient can open it
		MessageProxy other = message(content, hospital);
		xsp(other).encrypt(other, clinicProfile);
		assertThrows(EncryptionException.class, () -> xsp(other).decrypt(other, clinicProfile));
	}

	@Test
	void xmlPayloadInItsDeclaredEncodingKeepsItsCharacters() throws Exception {
		byte[] content = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><order xmlns=\"urn:test\"><item>caf\u00e9 cr\u00e8me</item></order>"
				.getBytes("ISO-8859-1");
		MessageProxy proxy = message(content, hospital);
		xsp(proxy).encrypt(proxy, clinicProfile);
		xsp(proxy).decrypt(proxy, hospitalProfile);
		assertTrue(new String(proxy.getContent(), "UTF-8").contains("<item>caf\u00e9 cr\u00e8me</item>"), new String(proxy.getContent(), "UTF-8"));
	}

	@Test
	void tamperedPayloadFailsVerification() throws Exception {
		MessageProxy proxy = message("<order xmlns=\"urn:test\"><item>1 x aspirin</item></order>".getBytes("UTF-8"), hospital);
		xsp(proxy).signOnly(proxy, clinicProfile);
		proxy.setContent(new String(proxy.getContent(), "UTF-8").replace("1 x", "9 x").getBytes("UTF-8"));
		EncryptionException e = assertThrows(EncryptionException.class, () -> xsp(proxy).verifySignatureOnly(proxy, hospitalProfile));
		assertTrue(e.getMessage().contains("signature verification failure"), e.getMessage());
	}

	@Test
	void recipientCertificateIsCheckedWithTheGra() throws Exception {
		MessageProxy proxy = message("hello".getBytes("UTF-8"), unregistered);
		EncryptionException e = assertThrows(EncryptionException.class, () -> xsp(proxy).encrypt(proxy, clinicProfile));
		assertTrue(e.getCause() instanceof CertificateVerificationException, String.valueOf(e.getCause()));

		MessageProxy wrongOrganisation = message("hello".getBytes("UTF-8"), clinic);
		assertThrows(EncryptionException.class, () -> xsp(wrongOrganisation).encrypt(wrongOrganisation, clinicProfile));
	}
}
