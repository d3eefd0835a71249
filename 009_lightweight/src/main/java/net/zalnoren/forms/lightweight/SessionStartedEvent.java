package net.zalnoren.forms.lightweight;

/**
 * A session has started.
 */
public class SessionStartedEvent {

	private final Session session;

	public SessionStartedEvent(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}
}
