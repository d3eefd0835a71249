package net.zalnoren.forms.lightweight.component;

import java.util.Map;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;

import com.ixtero.forms.ClientState;

/**
 * Logs Forms Director users into the HMS user profiles of this installation: the user names an HMS
 * mailbox, and the password (typed by the user, or the sender password the PMS holds for the user)
 * must open the user's signature key store. The logged-on profile is active with that passphrase,
 * so the transports may use its keys.
 */
public class HmsAuthenticatorDelegate implements AuthenticatorDelegate {

	private Map aliases;

	public String performAliasLookupIfRequired(String username) {
		if (aliases != null && username != null && aliases.containsKey(username)) {
			return (String) aliases.get(username);
		}
		return username;
	}

	public void loginUser(ClientState clientState, String username, String password, String mode) throws UnknownUsernameException,
	        InvalidPassphraseException {
		UserProfile profile = SystemProfile.getUserProfileByMailbox(username);
		if (profile == null) {
			throw new UnknownUsernameException("Unknown user " + username);
		}
		if (password == null) {
			throw new InvalidPassphraseException("No passphrase for user " + username);
		}
		char[] passphrase = password.toCharArray();
		try {
			profile.getGRAKeyManager().getSignatureKey(passphrase);
		} catch (SecurityException e) {
			throw new InvalidPassphraseException("Invalid passphrase for user " + username + ": " + e.getMessage());
		}
		profile.setPassphrase(passphrase);
		profile.setActive(true);
	}

	public Map getAliases() {
		return aliases;
	}

	public void setAliases(Map aliases) {
		this.aliases = aliases;
	}
}
