package nz.co.aldazo.hms2;

import java.util.EventObject;

/**
 * A user profile was added to or removed from the system profile.
 */
public class SystemProfileEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final UserProfile userProfile;

	public SystemProfileEvent(Object source, UserProfile userProfile) {
		super(source);
		this.userProfile = userProfile;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}
}
