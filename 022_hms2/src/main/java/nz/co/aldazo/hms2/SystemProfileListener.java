package nz.co.aldazo.hms2;

import java.util.EventListener;

public interface SystemProfileListener extends EventListener {

	void onProfileChanged(ProfileEvent event);

	void onUserProfileAdded(SystemProfileEvent event);

	void onUserProfileRemoved(SystemProfileEvent event);
}
