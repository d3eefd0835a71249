package nz.co.aldazo.hms2;

import java.util.EventListener;

public interface UserProfileListener extends EventListener {

	void onUserLoggedOn(UserProfileEvent event);

	void onUserLoggedOff(UserProfileEvent event);
}
