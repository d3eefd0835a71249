package nz.co.aldazo.hms2.security;

import java.security.Key;
import java.security.cert.X509Certificate;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.SecurityException;

/**
 * The signature key and certificate of a logged on user.
 */
public class KeyAndCertificate {

	private final Key privateKey;

	private final X509Certificate certificate;

	/**
	 * @param user the mailbox (or profile name) of the user
	 */
	public KeyAndCertificate(String user) throws SecurityException {
		this(profile(user));
	}

	public KeyAndCertificate(UserProfile userProfile) throws SecurityException {
		GRAKeyManager keys = userProfile.getGRAKeyManager();
		char[] passphrase = userProfile.getPassphrase();
		if (passphrase == null) {
			throw new SecurityException("The user " + userProfile.getName() + " is not logged on.");
		}
		privateKey = keys.getSignatureKey(passphrase);
		certificate = (X509Certificate) keys.getVerificationCertificate(passphrase);
	}

	private static UserProfile profile(String user) throws SecurityException {
		UserProfile profile = SystemProfile.getUserProfileByMailbox(user);
		if (profile == null) {
			profile = SystemProfile.getUserProfileByName(user);
		}
		if (profile == null) {
			throw new SecurityException("No user profile for " + user);
		}
		return profile;
	}

	public Key getPrivateKey() {
		return privateKey;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}
}
