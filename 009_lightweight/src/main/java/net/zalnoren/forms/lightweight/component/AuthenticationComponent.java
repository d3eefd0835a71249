package net.zalnoren.forms.lightweight.component;

import java.util.Map;

import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.Session;
import net.zalnoren.forms.lightweight.SessionManager;

/**
 * Finds the Forms Director session a request belongs to, or starts one, and has the
 * authenticator log the user of a new session in. The session goes into the context.
 */
public class AuthenticationComponent extends AbstractComponent {

	/** Context key of the Forms Director session id the request names. */
	public static final String SESSION_ID = "FORMS_DIRECTOR_SESSION_ID";
	/** Context key of the {@link Session}. */
	public static final String SESSION = "session";

	private SessionManager sessionManager;
	private Authenticator authenticator;

	public QuantumMessage service(QuantumMessage message) throws ComponentServiceException {
		trace(message);
		Map context = message.getContext();
		Session session = sessionManager.getOrCreateSession((String) context.get(SESSION_ID));
		context.put(SESSION, session);
		context.put(SESSION_ID, session.getId());
		if (session.isNewSession()) {
			try {
				message = authenticator.authenticate(message, session);
			} catch (AuthenticationException e) {
				sessionManager.endSession(session);
				throw e;
			}
		}
		trace(message);
		return message;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public Authenticator getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(Authenticator authenticator) {
		this.authenticator = authenticator;
	}
}
