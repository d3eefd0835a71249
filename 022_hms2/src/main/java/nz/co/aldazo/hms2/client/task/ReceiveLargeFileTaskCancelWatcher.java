/*
 * Background thread that watches a receive thread and, if that thread is cancelled before it
 * finishes, sets its cancelFlag and tells the FileTransferClient to stop downloading. Each round
 * waits on the thread's waitLock for at most one second, so a cancel is seen within about a
 * second, or sooner if waitLock is notified. An exception from wait ends the loop only if the
 * shared flag was non-zero at start.
 */
package nz.co.aldazo.hms2.client.task;

import nz.co.aldazo.hms2.largefile.FileTransferClient;

class ReceiveLargeFileTaskCancelWatcher extends Thread {
	final FileTransferClient uploadClient;
	final ReceiveLargeFileTask.ReceiveLargeFileThread thread;

	ReceiveLargeFileTaskCancelWatcher(ReceiveLargeFileTask.ReceiveLargeFileThread thread, String name, FileTransferClient uploadClient) {
		super(name);
		this.thread = thread;
		this.uploadClient = uploadClient;
	}

	@Override
	public void run() {
		int flag = ProcessTaskBase.sharedFlag;

		while (!thread.isCancelled() && !thread.finished) {
			try {
				synchronized (thread.waitLock) {
					thread.waitLock.wait(1000L);
				}
			} catch (Exception e) {
				if (flag != 0) {
					break;
				}
			}
		}

		// Checking finished again keeps a transfer that has completed from being cancelled.
		if ((thread.isCancelled()) && (!thread.finished)) {
			thread.cancelFlag = true;

			uploadClient.setCancelDownloading(true);
		}
	}
}
