/*
 * Passes the byte count of each file-transfer progress event to the owning task's user interface
 * through updateBytesReceived, which runs on whatever thread raises the event.
 */
package nz.co.aldazo.hms2.client.task;

import nz.co.aldazo.hms2.largefile.FileTranProgressingEvent;
import nz.co.aldazo.hms2.largefile.FileTranProgressingListener;

class ReceiveLargeFileTaskProgressListener implements FileTranProgressingListener {
	final ReceiveLargeFileTask.ReceiveLargeFileThread thread;

	ReceiveLargeFileTaskProgressListener(ReceiveLargeFileTask.ReceiveLargeFileThread thread) {
		this.thread = thread;
	}

	@Override
	public void onFileTransferProgressing(FileTranProgressingEvent event) {
		thread.task.userInterface.updateBytesReceived(event.getBytes());
	}
}
