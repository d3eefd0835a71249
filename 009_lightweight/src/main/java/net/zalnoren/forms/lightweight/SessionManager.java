package net.zalnoren.forms.lightweight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the Forms Director sessions by id. A scavenger ends the sessions idle longer than the
 * maximum idle time and tells the listeners.
 */
public class SessionManager {

	private static Log log = LogFactory.getLog(SessionManager.class);
	private final Map sessions = new HashMap();
	private final List listeners = new ArrayList();
	private long scavengePeriod = 60000;
	private long maxIdleTimeout = 1800000;
	private Timer timer;

	public synchronized Session getSessionById(String id) {
		return id == null ? null : (Session) sessions.get(id);
	}

	/**
	 * @return the session of the id, marked as not new; a new session when there is none.
	 */
	public Session getOrCreateSession(String id) {
		Session session;
		synchronized (this) {
			session = getSessionById(id);
			if (session != null) {
				session.setNewSession(false);
				session.touch();
				return session;
			}
			session = new Session(UUID.randomUUID().toString());
			sessions.put(session.getId(), session);
		}
		SessionStartedEvent event = new SessionStartedEvent(session);
		for (Iterator it = getListeners().iterator(); it.hasNext();) {
			((SessionListener) it.next()).onSessionStarted(event);
		}
		return session;
	}

	public void endSession(Session session) {
		synchronized (this) {
			if (sessions.remove(session.getId()) == null) {
				return;
			}
		}
		SessionEndedEvent event = new SessionEndedEvent(session);
		for (Iterator it = getListeners().iterator(); it.hasNext();) {
			try {
				((SessionListener) it.next()).onSessionEnded(event);
			} catch (RuntimeException e) {
				log.error("Session listener failed for session " + session.getId(), e);
			}
		}
	}

	public synchronized void addSessionListener(SessionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private synchronized List getListeners() {
		return new ArrayList(listeners);
	}

	public void setScavengePeriod(long scavengePeriod) {
		this.scavengePeriod = scavengePeriod;
	}

	public void setMaxIdleTimeout(long maxIdleTimeout) {
		this.maxIdleTimeout = maxIdleTimeout;
	}

	public synchronized void start() {
		if (timer != null) {
			return;
		}
		timer = new Timer("fd-session-scavenger", true);
		timer.schedule(new TimerTask() {
			public void run() {
				scavenge();
			}
		}, scavengePeriod, scavengePeriod);
	}

	/**
	 * End the sessions idle for longer than the maximum idle time.
	 */
	public void scavenge() {
		long oldest = System.currentTimeMillis() - maxIdleTimeout;
		List idle = new ArrayList();
		synchronized (this) {
			for (Iterator it = sessions.values().iterator(); it.hasNext();) {
				Session session = (Session) it.next();
				if (session.getLastAccessed() < oldest) {
					idle.add(session);
				}
			}
		}
		for (Iterator it = idle.iterator(); it.hasNext();) {
			endSession((Session) it.next());
		}
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
