package nz.co.aldazo.hms2.httpclient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.security.SSLKeyStoreManager;

/**
 * The key and trust stores of the HTTPS transports.
 */
public class HttpSenderUtils {

	/** The client key store (system settings "ssl.keystore", "ssl.keystore.password"); null when none is set. */
	public static KeyStore getHttpsKeyStore() throws GeneralSecurityException, SecurityException {
		return SSLKeyStoreManager.getInstance().getKeyStore();
	}

	/** The trust store (system settings "ssl.truststore", "ssl.truststore.password"); null when none is set. */
	public static KeyStore getHttpsTrustStore() {
		try {
			return SSLKeyStoreManager.getInstance().getTrustStore();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the SSL trust store: " + e.getMessage(), e);
		}
	}
}
