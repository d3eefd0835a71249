package nz.co.aldazo.hms2;

import java.util.EventObject;

/**
 * A user logged on or off; the source is the {@link UserProfile}.
 */
public class UserProfileEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public UserProfileEvent(UserProfile source) {
		super(source);
	}
}
