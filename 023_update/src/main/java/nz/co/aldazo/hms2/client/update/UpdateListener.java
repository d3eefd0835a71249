package nz.co.aldazo.hms2.client.update;

import java.util.EventListener;

/**
 * Listens to the update events of the built-in update system.
 */
public interface UpdateListener extends EventListener {

	void onUpdateAvailable(UpdateEvent event);

	void onUpdateStarting(UpdateEvent event);

	void onUpdateFinished(UpdateEvent event);

}
