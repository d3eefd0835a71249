package nz.co.aldazo.hms2.client.update;

import java.util.EventObject;

/**
 * A download event with the status of the update being downloaded.
 */
public class DownloadEvent extends EventObject {

	private static final long serialVersionUID = -3011981717291307442L;

	private final UpdateStatus updateStatus;

	public DownloadEvent(Object source, UpdateStatus updateStatus) {
		super(source);
		this.updateStatus = updateStatus;
	}

	public UpdateStatus getUpdateStatus() {
		return updateStatus;
	}

}
