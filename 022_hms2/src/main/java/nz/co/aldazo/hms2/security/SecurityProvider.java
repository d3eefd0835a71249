package nz.co.aldazo.hms2.security;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The cryptography provider of HMS: BouncyCastle, registered on first use.
 */
public class SecurityProvider {

	public static synchronized Provider getProvider() {
		Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
		if (provider == null) {
			provider = new BouncyCastleProvider();
			Security.addProvider(provider);
		}
		return provider;
	}

	public static String getProviderName() {
		return getProvider().getName();
	}
}
