package nz.co.zalnoren.hmsonline.session;

import nz.co.aldazo.hms2.UserProfile;

/**
 * An object kept in a session that is destroyed when the session expires.
 */
public interface Destroyable {
    public void destroy(UserProfile userProfile) throws UnableToDestroyException;
}
