package nz.co.aldazo.hms2.client.update;

import java.util.EventObject;

/**
 * Tells that an update status has been put in an <code>UpdateStatusQueue</code>.
 */
class DataAvailableEvent extends EventObject {

	private static final long serialVersionUID = -8049546440473312129L;

	private final UpdateStatus updateStatus;

	DataAvailableEvent(UpdateStatusQueue queue, UpdateStatus updateStatus) {
		super(queue);
		this.updateStatus = updateStatus;
	}

	UpdateStatus getUpdateStatus() {
		return updateStatus;
	}

}
