package nz.co.zalnoren.hmsonline.session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nz.co.aldazo.hms2.UserProfile;

/**
 * An HMS Online user session: its id and the objects (user profile, delivery agents,
 * carriers) kept for it.
 */
public class Session {

    private final String id;

    private final Map attributes = new HashMap();

    Session(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public synchronized Object get(String name) {
        return attributes.get(name);
    }

    public synchronized void set(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * Destroys the objects of this session and removes it from the session manager.
     *
     * @throws UnableToDestroyException if an object can not be destroyed.
     */
    public synchronized void expire() throws UnableToDestroyException {
        UserProfile userProfile = (UserProfile) attributes.get("userProfile");
        for (Iterator iter = attributes.values().iterator(); iter.hasNext();) {
            Object value = iter.next();
            if (value instanceof Destroyable) {
                ((Destroyable) value).destroy(userProfile);
            }
        }
        attributes.clear();
        SessionManager.getInstance().remove(this);
    }
}
