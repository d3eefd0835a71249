package nz.co.zalnoren.hmsonline.session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import nz.co.aldazo.hms2.exception.ServerException;

/**
 * Keeps the HMS Online sessions by id, and the session id of each user (EDI account).
 */
public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private final Map sessions = new HashMap();

    private final Map userSessionIds = new HashMap();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public synchronized Session createSession() throws ServerException {
        Session session = new Session(UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
        sessions.put(session.getId(), session);
        return session;
    }

    public synchronized Session getSession(String id) {
        return id == null ? null : (Session) sessions.get(id);
    }

    public synchronized String getUserSessionID(String ediAccountName) {
        return (String) userSessionIds.get(ediAccountName);
    }

    /**
     * @return true if the user had no session yet and the id is now kept for the user.
     */
    public synchronized boolean putUserSessionID(String ediAccountName, String sessionId) {
        String current = (String) userSessionIds.get(ediAccountName);
        if (current != null && sessions.containsKey(current)) {
            return false;
        }
        userSessionIds.put(ediAccountName, sessionId);
        return true;
    }

    synchronized void remove(Session session) {
        sessions.remove(session.getId());
        for (Iterator iter = userSessionIds.values().iterator(); iter.hasNext();) {
            if (session.getId().equals(iter.next())) {
                iter.remove();
            }
        }
    }
}
