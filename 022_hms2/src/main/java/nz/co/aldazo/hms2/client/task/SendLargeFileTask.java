package nz.co.aldazo.hms2.client.task;

import java.io.File;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.httpclient.HttpResponse;
import nz.co.aldazo.hms2.largefile.FileTransferClient;

/**
 * Uploads the large files waiting in the upload folder of each active profile
 * to the large-file server (system setting "largefile.url"), and removes each
 * one the server took.
 */
public class SendLargeFileTask extends LargeFileTaskBase {

	private long sendLFTTimeout;

	public void setSendLFTTimeout(long sendLFTTimeout) {
		this.sendLFTTimeout = sendLFTTimeout;
	}

	@Override
	public void perform() {
		setCancelled(false);
		setState(0);
		boolean failed = false;
		int taskId = userInterface.showTask("Sending large files");
		for (UserProfile userProfile : getActiveUserProfiles()) {
			File directory = FileUtils.getFixedPath(userProfile.getMessageSpecManager().getReceiveUploadDirectory());
			File[] files = directory.listFiles(new LargeFileFilter());
			for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
				FileTransferClient client = new FileTransferClient();
				try {
					client.setSoTimeout((int) Math.min(sendLFTTimeout, Integer.MAX_VALUE));
					HttpResponse response = client.easySend(SystemProfile.getProfileSetting("largefile.url"),
						SystemProfile.getProfileSetting("largefile.hms"), userProfile.getMessaging().getMailbox(),
						userProfile.getMessaging().getPassword(), SystemProfile.getProductFullVersion(), new File[] { files[i] });
					if (response.getStatusCode() != 200) {
						throw new IllegalStateException("The large-file server answered " + response.getStatusCode());
					}
					userInterface.updateBytesSent(files[i].length());
					files[i].delete();
				} catch (Exception e) {
					failed = true;
					getConfiguration().getErrorLog().log("HMS " + StandardClient.version + ": could not send the large file "
						+ files[i].getAbsolutePath(), e);
					userInterface.showWarning("Could not send the large file " + files[i].getName());
				} finally {
					client.closeConnection();
				}
			}
		}
		userInterface.updateTask(taskId, !failed && !isCancelled());
		setState(isCancelled() ? 3 : failed ? 2 : 1);
	}

}
