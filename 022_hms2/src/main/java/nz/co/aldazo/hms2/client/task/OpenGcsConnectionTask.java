package nz.co.aldazo.hms2.client.task;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.StandardClient;

/**
 * Opens the Global Connection Service (GCS) connection of each active profile.
 * A profile whose connection fails is marked with a GCS error; when no profile
 * connects the run cannot go on.
 */
public class OpenGcsConnectionTask extends AbstractTask {

	@Override
	public void perform() {
		setCancelled(false);
		setState(0);
		criticalErrorOccurred = false;
		int taskId = userInterface.showTask("Opening the GCS connections");
		boolean connected = false;
		for (UserProfile userProfile : getActiveUserProfiles()) {
			if (isCancelled()) {
				break;
			}
			try {
				getConnectionManager().openGcsConnection(userProfile);
				connected = true;
			} catch (Exception e) {
				getConnectionManager().setGcsConnectionErrorOccurred(userProfile, true);
				getConfiguration().getErrorLog().log("HMS " + StandardClient.version + ": could not open the GCS connection of "
					+ userProfile.getName(), e);
				userInterface.showWarning("Could not open the GCS connection of " + userProfile.getName());
			}
		}
		userInterface.updateTask(taskId, connected);
		if (isCancelled()) {
			setState(3);
		} else if (connected) {
			setState(1);
		} else {
			criticalErrorOccurred = true;
			setState(2);
		}
	}

}
