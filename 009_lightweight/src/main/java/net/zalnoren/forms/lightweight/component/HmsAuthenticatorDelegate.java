package net.zalnoren.forms.lightweight.component;

import java.util.Arrays;
import java.util.Map;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;

import com.ixtero.forms.ClientState;

/**
 * Logs Forms Director users into the HMS user profiles of this installation: the user names an HMS
 * mailbox. With the mode <code>password</code> the password must be the passphrase of the logged-on
 * user; with the mode <code>token</code> the PMS has vouched for the user, who must be logged on.
 */
public class HmsAuthenticatorDelegate implements AuthenticatorDelegate {

	public static final String MODE_PASSWORD = "password";
	public static final String MODE_TOKEN = "token";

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
		if (!profile.isActive()) {
			throw new InvalidPassphraseException("User " + username + " is not logged on");
		}
		if (MODE_PASSWORD.equals(mode)
		        && (password == null || !Arrays.equals(password.toCharArray(), profile.getPassphrase()))) {
			throw new InvalidPassphraseException("Invalid passphrase for user " + username);
		}
	}

	public Map getAliases() {
		return aliases;
	}

	public void setAliases(Map aliases) {
		this.aliases = aliases;
	}
}
