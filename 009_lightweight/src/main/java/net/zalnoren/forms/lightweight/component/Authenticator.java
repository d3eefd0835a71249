package net.zalnoren.forms.lightweight.component;

import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.Session;

/**
 * Authenticates the user of a new session.
 */
public interface Authenticator {

	QuantumMessage authenticate(QuantumMessage message, Session session) throws AuthenticationException;
}
