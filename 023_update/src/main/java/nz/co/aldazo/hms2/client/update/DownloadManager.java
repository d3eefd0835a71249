package nz.co.aldazo.hms2.client.update;

import java.util.LinkedList;
import java.util.List;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;

/**
 * Downloads the files of queued update messages one after the other in its own
 * thread. A message for an update (type and version) that is already being
 * downloaded or waits to be applied goes to the waiting queue, to be
 * acknowledged with it. A downloaded update is applied at once if it asks for
 * that, else it goes to the updating queue and the update listeners are told.
 */
class DownloadManager implements Runnable {

	private static final int MAXIMUM_DOWNLOAD_TRIES = 3;

	private final List<DownloadListener> downloadListeners = new LinkedList<DownloadListener>();

	private final List<UpdateListener> updateListeners = new LinkedList<UpdateListener>();

	private final List<UpdateStatus> downloads = new LinkedList<UpdateStatus>();

	private Thread thread;

	private Downloader downloader;

	private int runningState = UpdateManager.JOIN_DOWNLOADING;

	protected void addDownloadListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}

	protected void addUpdateListener(UpdateListener listener) {
		updateListeners.add(listener);
	}

	protected synchronized void enqueue(UpdateMessage message) {
		try {
			UpdateStatus status = new UpdateStatus(message);
			if (isKnown(status)) {
				UpdateManager.waitingQueue.enqueue(status);
				return;
			}
			downloads.add(status);
			if (thread == null || !thread.isAlive()) {
				runningState = UpdateManager.JOIN_DOWNLOADING;
				thread = new Thread(this, "update downloader");
				thread.start();
			}
		} catch (Exception e) {
			UpdateManager.errorLog.log("Could not queue update " + message.getType() + " " + message.getVersion(), e);
		}
	}

	private boolean isKnown(UpdateStatus status) throws Exception {
		for (UpdateStatus download : downloads) {
			if (download.getType().equals(status.getType()) && download.getVersion().equals(status.getVersion())) {
				return true;
			}
		}
		return UpdateManager.updatingQueue.contain(status.getType(), status.getVersion());
	}

	public void run() {
		UpdateStatus status;
		while ((status = next()) != null) {
			Downloader current = new Downloader(status);
			current.setDownloadListener(downloadListeners);
			synchronized (this) {
				if (runningState == UpdateManager.CANCEL_DOWNLOADING) {
					return;
				}
				downloader = current;
			}
			try {
				current.download(FileUtils.getFixedPath(Environment.getDownloadingDirectory(status.getVersion())));
			} catch (Exception e) {
				status.addError(e);
			}
			synchronized (this) {
				downloader = null;
				if (runningState == UpdateManager.CANCEL_DOWNLOADING) {
					return;
				}
				downloads.remove(status);
			}
			if (status.getStatus() == 3) {
				downloaded(status);
			} else if (status.getDownloadTryNum() < MAXIMUM_DOWNLOAD_TRIES) {
				synchronized (this) {
					downloads.add(status);
				}
			} else {
				failed(status);
			}
		}
	}

	private synchronized UpdateStatus next() {
		if (downloads.isEmpty() || runningState == UpdateManager.CANCEL_DOWNLOADING) {
			thread = null;
			return null;
		}
		return downloads.get(0);
	}

	private void downloaded(UpdateStatus status) {
		UpdateManager.updateLog.log("Update " + status.getType() + " " + status.getVersion() + " downloaded");
		if (status.isUpdateImmediately()) {
			new Updater(UpdateManager.updateListenerList).doUpdateImmediately(status);
			return;
		}
		try {
			UpdateManager.updatingQueue.enqueue(status);
		} catch (Exception e) {
			UpdateManager.errorLog.log("Could not queue update " + status.getType() + " " + status.getVersion(), e);
			return;
		}
		for (UpdateListener listener : updateListeners) {
			listener.onUpdateAvailable(new UpdateEvent(this, status.getStatus()));
		}
	}

	private void failed(UpdateStatus status) {
		UpdateManager.updateLog.log("Update " + status.getType() + " " + status.getVersion() + " could not be downloaded: " + status.getErrorList());
		try {
			UpdateUtils.sendAcknowledgement(UpdateUtils.createAcknowledgement(status));
		} catch (Exception e) {
			UpdateManager.errorLog.log("Could not acknowledge update " + status.getType() + " " + status.getVersion(), e);
		}
	}

	protected synchronized boolean isDownloadingCompleted() {
		return downloads.isEmpty() && (thread == null || !thread.isAlive());
	}

	protected synchronized void setRunningState(int runningState) {
		this.runningState = runningState;
		if (runningState == UpdateManager.CANCEL_DOWNLOADING && downloader != null) {
			downloader.setRunning(false);
		}
	}

	protected void stop() {
		Thread running;
		synchronized (this) {
			running = thread;
		}
		if (running != null && running != Thread.currentThread()) {
			try {
				running.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

}
