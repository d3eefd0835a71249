package nz.co.aldazo.hms2.client.task;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.largefile.FileTransferClient;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.processor.LFMDMessageProcessor;

/**
 * Downloads the large files announced to the active profiles: each meta data
 * file (".lfmd") in a profile's download folder names the large file on the
 * large-file server ("download.url") and the header of its message. A download
 * resumes where a broken one stopped, is committed on the server, and leaves a
 * received file (".lfr") with the header as a message proxy file ("proxy.path")
 * for the deprocessing of large files. A download runs in its own thread and
 * is given up after the timeout.
 */
public class ReceiveLargeFileTask extends LargeFileTaskBase {

	private long receiveLFTimeout;

	public void setReceivLFTimeout(long receiveLFTimeout) {
		this.receiveLFTimeout = receiveLFTimeout;
	}

	/**
	 * The download of one large file.
	 */
	class ReceiveLargeFileThread extends Thread {

		final ReceiveLargeFileTask task = ReceiveLargeFileTask.this;

		final Object waitLock = new Object();

		volatile boolean finished;

		volatile boolean cancelFlag;

		private final String url;

		private final File target;

		private Exception error;

		ReceiveLargeFileThread(String url, File target) {
			super("large file download");
			this.url = url;
			this.target = target;
		}

		boolean isCancelled() {
			return task.isCancelled();
		}

		public void run() {
			FileTransferClient client = new FileTransferClient();
			client.addFileTranProgressingListener(new ReceiveLargeFileTaskProgressListener(this));
			new ReceiveLargeFileTaskCancelWatcher(this, "large file download watch", client).start();
			try {
				client.downloadFile(url, target);
			} catch (Exception e) {
				error = e;
			} finally {
				client.closeConnection();
				finished = true;
				synchronized (waitLock) {
					waitLock.notifyAll();
				}
			}
		}
	}

	@Override
	public void perform() {
		setCancelled(false);
		setState(0);
		boolean failed = false;
		int taskId = userInterface.showTask("Receiving large files");
		for (UserProfile userProfile : getActiveUserProfiles()) {
			File directory = FileUtils.getFixedPath(userProfile.getMessageSpecManager().getReceiveDownloadDirectory());
			File[] metaFiles = directory.listFiles(new LargeFileMetaFileFilter());
			for (int i = 0; metaFiles != null && i < metaFiles.length && !isCancelled(); i++) {
				try {
					receive(userProfile, metaFiles[i]);
				} catch (Exception e) {
					failed = true;
					getConfiguration().getErrorLog().log("HMS " + StandardClient.version + ": could not receive the large file of "
						+ metaFiles[i].getAbsolutePath(), e);
					userInterface.showWarning("Could not receive the large file " + metaFiles[i].getName());
				}
			}
		}
		userInterface.updateTask(taskId, !failed && !isCancelled());
		setState(isCancelled() ? 3 : failed ? 2 : 1);
	}

	private void receive(UserProfile userProfile, File metaFile) throws Exception {
		Properties meta = new Properties();
		PropertiesUtils.loadHashedProperties(meta, metaFile);
		String expiry = meta.getProperty("expiry.date");
		if (expiry != null && !LFMDMessageProcessor.DATEFORMAT.parse(expiry).after(new Date())) {
			// expired: the deprocessing of large files moves it to the error folder
			return;
		}
		String name = metaFile.getName().substring(0, metaFile.getName().length() - META_FILE_EXTENSION.length());
		File target = new File(metaFile.getParentFile(), name + ".dat");
		ReceiveLargeFileThread thread = new ReceiveLargeFileThread(meta.getProperty("download.url"), target);
		thread.start();
		thread.join(receiveLFTimeout);
		if (!thread.finished) {
			thread.cancelFlag = true;
			thread.interrupt();
			throw new IllegalStateException("The download did not finish within " + receiveLFTimeout + " ms");
		}
		if (thread.error != null) {
			throw thread.error;
		}
		if (thread.cancelFlag) {
			return;
		}
		FileTransferClient client = new FileTransferClient();
		String server = meta.getProperty("commit.url", SystemProfile.getProfileSetting("largefile.url"));
		client.commitDownload(server, SystemProfile.getProfileSetting("largefile.hms"), userProfile.getMessaging().getMailbox(),
			userProfile.getMessaging().getPassword(), SystemProfile.getProductFullVersion());
		client.closeConnection();
		Properties received = new Properties();
		MessageProxy header = new MessageProxy();
		header.setMessageID(meta.getProperty("message.id"));
		header.setSender(meta.getProperty("sender.mailbox"));
		header.setRecipient(meta.getProperty("receiver.mailbox"));
		header.setApplicationType(meta.getProperty("application.type"));
		header.setFilename(meta.getProperty("filename"));
		File headerFile = new File(metaFile.getParentFile(), name + ".proxy");
		FileUtils.serialize(header, headerFile);
		received.setProperty("proxy.path", headerFile.getAbsolutePath());
		received.setProperty("largefile.url", target.getAbsolutePath());
		PropertiesUtils.storeProfile(received, new File(metaFile.getParentFile(), name + RECEIVED_FILE_EXTENSION), false, false);
		metaFile.delete();
	}

}
