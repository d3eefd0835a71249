package net.zalnoren.forms.lightweight.component;

import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;

import com.ixtero.forms.ClientState;

/**
 * Logs a Forms Director user into HMS.
 */
public interface AuthenticatorDelegate {

	String performAliasLookupIfRequired(String username);

	void loginUser(ClientState clientState, String username, String password, String mode) throws UnknownUsernameException,
	        InvalidPassphraseException;
}
