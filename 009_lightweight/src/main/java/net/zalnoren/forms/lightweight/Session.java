package net.zalnoren.forms.lightweight;

import java.util.HashMap;
import java.util.Map;

/**
 * A Forms Director session: its id, its attributes and the time it was last used.
 */
public class Session {

	private final String id;
	private final Map attributes = new HashMap();
	private boolean newSession = true;
	private long lastAccessed = System.currentTimeMillis();

	public Session(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	public synchronized void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public boolean isNewSession() {
		return newSession;
	}

	void setNewSession(boolean newSession) {
		this.newSession = newSession;
	}

	long getLastAccessed() {
		return lastAccessed;
	}

	void touch() {
		lastAccessed = System.currentTimeMillis();
	}
}
