package nz.co.aldazo.hms2.client.update;

import java.util.EventListener;

/**
 * Listens to an <code>UpdateStatusQueue</code> for new update statuses.
 */
interface UpdateStatusQueueListener extends EventListener {

	void onDataAvailable(DataAvailableEvent event);

}
