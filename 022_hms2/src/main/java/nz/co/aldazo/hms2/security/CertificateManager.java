package nz.co.aldazo.hms2.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;

/**
 * The certificates of the certification authorities HMS trusts: the key store named by the system settings
 * "ca.keystore" and "ca.keystore.password".
 */
public class CertificateManager {

	public static final String CA_KEYSTORE = "ca.keystore";

	public static final String CA_KEYSTORE_PASSWORD = "ca.keystore.password";

	private static final CertificateManager instance = new CertificateManager();

	public static CertificateManager getInstance() {
		return instance;
	}

	public KeyStore getCAKeyStore() throws GeneralSecurityException, IOException {
		String name = SystemProfile.getProfileSetting(CA_KEYSTORE);
		if (name == null || name.trim().length() == 0) {
			throw new IOException("The system profile names no " + CA_KEYSTORE + ".");
		}
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(FileUtils.getFixedPath(name.trim()));
		try {
			store.load(in, SystemProfile.getProfileSetting(CA_KEYSTORE_PASSWORD, "").toCharArray());
		} finally {
			in.close();
		}
		return store;
	}
}
