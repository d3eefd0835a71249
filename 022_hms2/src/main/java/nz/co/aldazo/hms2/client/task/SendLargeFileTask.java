package nz.co.aldazo.hms2.client.task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.httpclient.HttpResponse;
import nz.co.aldazo.hms2.largefile.FileTransferClient;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.processor.FileDownloadMessageProcessor;
import nz.co.aldazo.hms2.processor.LFMDMessageProcessor;
import nz.co.aldazo.hms2.processor.MessageProcessor;

/**
 * Uploads the large files (message proxies, ".lf") waiting in the upload folder
 * of each active profile to the large-file server (system setting
 * "largefile.url"), and removes each one the server took. Each one is announced
 * to its recipient by a large-file meta data (LFMD) message in the send folder,
 * with the download address the server gave, and registered with the
 * connection service.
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
					announce(userProfile, files[i], response.getContent());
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

	/**
	 * Stores the LFMD message of the uploaded large file in the send folder: the message spec whose processor is
	 * the {@link LFMDMessageProcessor} processes it. The server answers one line "&lt;name&gt; &lt;download URL&gt;" per file.
	 */
	private void announce(UserProfile userProfile, File file, String answer) throws Exception {
		String url = null;
		String[] lines = answer.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith(file.getName() + " ")) {
				url = lines[i].substring(file.getName().length() + 1).trim();
			}
		}
		if (url == null) {
			throw new IllegalStateException("The large-file server gave no download address of " + file.getName());
		}
		MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();
		MessageSpec spec = null;
		MessageSpec[] specs = messageSpecManager.getMessageSpecs();
		for (int i = 0; i < specs.length; i++) {
			if (LFMDMessageProcessor.class.getName().equals(specs[i].getMessageProcessor())) {
				spec = specs[i];
			}
		}
		if (spec == null) {
			throw new IllegalStateException(userProfile.getName() + " has no message spec of the LFMD messages");
		}
		MessageProxy proxy = (MessageProxy) FileUtils.deserialize(file);
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.DATE, FileDownloadMessageProcessor.getExpiryDays(userProfile));
		Properties meta = new Properties();
		meta.setProperty("download.url", url);
		meta.setProperty("expiry.date", LFMDMessageProcessor.DATEFORMAT.format(expiry.getTime()));
		meta.setProperty("message.id", proxy.getMessageID());
		meta.setProperty("sender.mailbox", proxy.getSender());
		meta.setProperty("receiver.mailbox", proxy.getRecipient());
		meta.setProperty("application.type", proxy.getApplicationType());
		meta.setProperty("filename", proxy.getFilename());
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		meta.store(content, null);
		MessageProxy lfmd = new MessageProxy();
		lfmd.setSender(proxy.getSender());
		lfmd.setSigner(proxy.getSender());
		lfmd.setRecipient(proxy.getRecipient());
		lfmd.setApplicationType(spec.getApplicationType());
		lfmd.setFilename(proxy.getFilename() + META_FILE_EXTENSION);
		lfmd.setCompressionEnabled(spec.isCompressionEnabled());
		lfmd.setEncryptionEnabled(spec.isEncryptionEnabled());
		lfmd.setAcknowledgementEnabled(spec.isAcknowledgementEnabled());
		lfmd.setContent(content.toByteArray());
		MessageProcessor processor = messageSpecManager.createMessageProcessor(spec);
		processor.setConnectionClient(getConnectionManager().getConnectionClient(userProfile));
		processor.process(lfmd);
		File send = FileUtils.getFixedPath(messageSpecManager.getSendDirectory());
		FileUtils.write(FileUtils.serialize(lfmd), FileUtils.createUniqueFile(send, lfmd.getFilename()));
		try {
			getConnectionManager().registerLargeFileSent(userProfile, proxy, (int) file.length());
		} catch (Exception e) {
			getConnectionManager().setGcsConnectionErrorOccurred(userProfile, true);
			getConfiguration().getErrorLog().log("HMS " + StandardClient.version + ": could not register the large file sent "
				+ file.getAbsolutePath(), e);
		}
	}

}
