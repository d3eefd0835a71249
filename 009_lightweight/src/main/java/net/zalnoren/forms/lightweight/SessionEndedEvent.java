package net.zalnoren.forms.lightweight;

/**
 * A session has ended.
 */
public class SessionEndedEvent {

	private final Session session;

	public SessionEndedEvent(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}
}
