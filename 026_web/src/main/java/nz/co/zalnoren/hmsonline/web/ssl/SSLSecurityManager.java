package nz.co.zalnoren.hmsonline.web.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.security.CertificateManager;
import nz.co.aldazo.hms2.security.GRAKeyManager;

public final class SSLSecurityManager {

	private static SSLSecurityManager theInstance = new SSLSecurityManager();

	private static String KEYSTORETYPE = "JKS";

	private static char[] KEYSTOREPW = "KEYSTORE_PASSWORD".toCharArray();

	private String keyStoreUser;

	private String keyStorePass;

	private boolean clientAuth;

	private SSLSecurityManager() {
		OnlineProfile profile = OnlineProfile.getInstance();
		this.keyStoreUser = profile.getProfileSetting("fileServer.secure.keyStoreUser");
		this.keyStorePass = profile.getProfileSetting("fileServer.secure.keyStorePass");
		String clientAuthString = profile.getProfileSetting("fileServer.secure.clientAuth");
		
		// look for clientAuth setting that indicates whether client authentication should be needed. 
		this.clientAuth = Boolean.valueOf(clientAuthString);
	}

	public static SSLSecurityManager getInstance() {
		return theInstance;
	}

	public String getSSLKeyStorePass() {
		return new String(KEYSTOREPW);
	}

	public boolean getClientAuth() {
		return clientAuth;
	}

	public KeyStore getSSLServerKeyStore()
		throws SecurityException, GeneralSecurityException, IOException {
		return getUserSignatureKeyStore(this.keyStoreUser, this.keyStorePass.toCharArray());
	}

	public KeyStore getTrustStore()
		throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance(KEYSTORETYPE);
		ks.load(null, KEYSTOREPW);
		// get CA key store
		CertificateManager cm = CertificateManager.getInstance();
		KeyStore caKeyStore = cm.getCAKeyStore();
		// iterate and add to certs list 
		Enumeration aliases = caKeyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			Certificate cert = caKeyStore.getCertificate(alias);
			ks.setCertificateEntry(alias, cert);
		}
		return ks;
	}

	/**
	 * verify that the ssl KeyStore is up to date. If it is not, then refresh it with the new values.
	 * @param keystoreEdiAccount
	 * @param passphrase
	 * @param keystoreFile 
	 * @throws SecurityException
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public void syncSSLKeyStore(String keystoreEdiAccount, char[] passphrase, String keystoreFile)
		throws SecurityException, GeneralSecurityException, IOException {
		boolean sync = false;
		KeyStore ks = KeyStore.getInstance("JKS");
		File file = FileUtils.getFixedPath(keystoreFile);
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				ks.load(in, KEYSTOREPW);
			} finally {
				if (null != in)
					in.close();
			}
			// no need to sync if there's no certificate
			Enumeration aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				Certificate certificate = ks.getCertificate(alias);
				if (!isValidByDate(certificate)) {
					sync = true;
					break;
				}
			}
		} else {
			sync = true;
		}
		if (sync)
			recreateSSLKeyStore(keystoreEdiAccount, passphrase, file);
	}

	/**
	 * recreate the keystore and save it to the given file. 
	 * 
	 * @param keystoreEdiAccount
	 * @param passphrase
	 * @param keystoreFile
	 * @throws SecurityException
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	private void recreateSSLKeyStore(String keystoreEdiAccount, char[] passphrase, File keystoreFile)
		throws SecurityException, IOException, GeneralSecurityException {
		KeyStore ks = getUserSignatureKeyStore(keystoreEdiAccount, passphrase);
		addCAEntries(ks);
		FileOutputStream out = new FileOutputStream(keystoreFile);
		try {
			ks.store(out, KEYSTOREPW);
		} finally {
			out.close();
		}

	}

	/**
	 * simple check to see if this certificate is valid. 
	 * 
	 * @param certificate
	 * @return
	 */
	public boolean isValidByDate(Certificate certificate) {
		if (!(certificate instanceof X509Certificate))
			return false;
		X509Certificate x509 = (X509Certificate) certificate;
		Date now = new Date();
		if (now.before(x509.getNotBefore()) || now.after(x509.getNotAfter())) {
			return false;
		} else
			return true;
	}

	public KeyStore getUserSignatureKeyStore(String keystoreEdiAccount, char[] passphrase)
		throws SecurityException, GeneralSecurityException, IOException {
		// get user profile for user to add cert for
		UserProfile userProfile = SystemProfile.getUserProfileByMailbox(keystoreEdiAccount);
		if (userProfile == null)
			throw new SecurityException(
				"UserProfile for '" + keystoreEdiAccount + "' can not be found. Therefore the keystore of that user can not be found.");
		GRAKeyManager keyManager = userProfile.getGRAKeyManager();
		// get private key for signing
		PrivateKey signatureKey = keyManager.getSignatureKey(passphrase);
		// get certificate to verify the signature
		Certificate[] signatureCert = keyManager.getVerificationCertificateChain(passphrase);

		KeyStore ks = KeyStore.getInstance(KEYSTORETYPE);
		ks.load(null, KEYSTOREPW);
		// entry name
		String alias = userProfile.getName();
		ks.setKeyEntry(alias + "_signature", signatureKey, KEYSTOREPW, signatureCert);
		return ks;
	}

	public KeyStore getUserCipherKeyStore(String keystoreEdiAccount, char[] passphrase)
		throws SecurityException, GeneralSecurityException, IOException {
		// get user profile for user to add cert for
		UserProfile userProfile = SystemProfile.getUserProfileByMailbox(keystoreEdiAccount);
		GRAKeyManager keyManager = userProfile.getGRAKeyManager();
		// get private key for decrypting
		PrivateKey cipherKey = keyManager.getDecryptionKey(passphrase);
		// get certificate chain for encryption
		Certificate[] cipherCert = keyManager.getEncryptionCertificateChain(passphrase);

		KeyStore ks = KeyStore.getInstance(KEYSTORETYPE);
		ks.load(null, KEYSTOREPW);
		// entry name
		String alias = userProfile.getName();
		ks.setKeyEntry(alias + "_cipher", cipherKey, KEYSTOREPW, cipherCert);
		return ks;
	}

	public void addCAEntries(KeyStore keystore)
		throws GeneralSecurityException, IOException {
		// get CA key store
		CertificateManager cm = CertificateManager.getInstance();
		KeyStore caKeyStore = cm.getCAKeyStore();

		// iterate and add to certs list 
		Enumeration aliases = caKeyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			Certificate cert = caKeyStore.getCertificate(alias);
			keystore.setCertificateEntry(alias, cert);
		}
	}
}
