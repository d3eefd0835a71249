package nz.co.aldazo.hms2.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.SecurityException;

/**
 * The key stores of the HTTPS connections, named by the system settings "ssl.keystore",
 * "ssl.keystore.password", "ssl.truststore" and "ssl.truststore.password".
 */
public class SSLKeyStoreManager {

	public static final String KEYSTORE = "ssl.keystore";

	public static final String KEYSTORE_PASSWORD = "ssl.keystore.password";

	public static final String TRUSTSTORE = "ssl.truststore";

	public static final String TRUSTSTORE_PASSWORD = "ssl.truststore.password";

	private static final SSLKeyStoreManager instance = new SSLKeyStoreManager();

	public static SSLKeyStoreManager getInstance() {
		return instance;
	}

	/** The password that protects the key stores handed to the HTTPS connections. */
	public String getSSLKeyStorePass() {
		return SystemProfile.getProfileSetting(KEYSTORE_PASSWORD, "");
	}

	public KeyStore getKeyStore() throws GeneralSecurityException, SecurityException {
		return load(KEYSTORE, getSSLKeyStorePass());
	}

	public KeyStore getTrustStore() throws GeneralSecurityException, SecurityException {
		return load(TRUSTSTORE, SystemProfile.getProfileSetting(TRUSTSTORE_PASSWORD, ""));
	}

	private KeyStore load(String setting, String password) throws GeneralSecurityException, SecurityException {
		String name = SystemProfile.getProfileSetting(setting);
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		File file = FileUtils.getFixedPath(name.trim());
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			InputStream in = new FileInputStream(file);
			try {
				store.load(in, password.toCharArray());
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {
			throw new SecurityException("Cannot read the key store " + file + ": " + e.getMessage(), e);
		}
		return store;
	}

	/**
	 * The signature key of the mailbox's user, in a key store protected by the SSL key store password.
	 */
	public KeyStore getUserSignatureKeyStore(String ediAccount, char[] passphrase) throws GeneralSecurityException, SecurityException {
		UserProfile profile = SystemProfile.getUserProfileByMailbox(ediAccount);
		if (profile == null) {
			throw new SecurityException("No user profile has the mailbox " + ediAccount);
		}
		GRAKeyManager keys = profile.getGRAKeyManager();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try {
			store.load(null, null);
		} catch (java.io.IOException e) {
			throw new SecurityException("Cannot create a key store: " + e.getMessage(), e);
		}
		Certificate[] chain = keys.getVerificationCertificateChain(passphrase);
		store.setKeyEntry(ediAccount, keys.getSignatureKey(passphrase), getSSLKeyStorePass().toCharArray(), chain);
		return store;
	}
}
