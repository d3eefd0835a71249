package nz.co.aldazo.hms2.client.task;

import java.util.List;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.client.standard.StandardClientUI;
import nz.co.aldazo.hms2.config.IConfiguration;

/**
 * A piece of the client's work on the active user profiles. Its state is 0
 * while it has not finished, 1 when it succeeded and another value when it
 * failed; tasks linked to it are notified when its state changes.
 */
public interface Task {

	void setUI(StandardClientUI userInterface);

	boolean isCriticalErrorOccurred();

	void addLink(Task task);

	List getLinks();

	void perform();

	void cancel();

	void setCancelled(boolean cancelled);

	void setState(int state);

	int getState();

	void doNotify();

	void doNotifyAll();

	UserProfile[] getActiveUserProfiles();

	void setActiveUserProfiles(UserProfile[] profiles);

	void setConfiguration(IConfiguration configuration);

	void setConnectionManager(IConnectionManager connectionManager);

}
