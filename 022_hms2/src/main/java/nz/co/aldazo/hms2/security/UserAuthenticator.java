package nz.co.aldazo.hms2.security;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;

/**
 * Logs users on: the passphrase must open the signature key of the user profile of the mailbox.
 */
public class UserAuthenticator {

	/**
	 * The profile of the mailbox (and messaging user name, when one is given), logged on with the passphrase.
	 */
	public UserProfile authenticate(String ediAccountName, String username, String passphrase) throws UnknownUsernameException,
			InvalidPassphraseException {
		UserProfile profile = ediAccountName == null ? null : SystemProfile.getUserProfileByMailbox(ediAccountName);
		if (profile == null || (username != null && !username.equals(profile.getMessaging().getUsername()))) {
			throw new UnknownUsernameException("Unknown user " + ediAccountName + (username != null ? " (" + username + ")" : ""));
		}
		char[] secret = passphrase == null ? null : passphrase.toCharArray();
		if (!profile.getGRAKeyManager().isValidSignaturePassphrase(secret)) {
			throw new InvalidPassphraseException("The passphrase of " + ediAccountName + " is not valid.");
		}
		profile.setPassphrase(secret);
		profile.setActive(true);
		return profile;
	}
}
