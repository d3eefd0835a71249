package nz.co.aldazo.hms2.processor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Processor of the large-file meta data (LFMD) messages, which announce a large file waiting on the large-file
 * server. The message is a properties text: "download.url", "expiry.date" (in {@link #DATEFORMAT}) and the
 * header of the large file's message ("message.id", "sender.mailbox", "receiver.mailbox", "application.type",
 * "filename"). Deprocessing keeps it as a meta data file (".lfmd", hashed) in the download folder, where the
 * large-file download finds it.
 */
public class LFMDMessageProcessor extends MessageProcessor {

	public static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	public LFMDMessageProcessor(MessageSpec messageSpec) {
		super(messageSpec);
	}

	protected void doDeprocess(MessageProxy proxy) throws ProcessingException {
		try {
			Properties meta = new Properties();
			meta.load(new ByteArrayInputStream(proxy.getContent()));
			File directory = FileUtils.getFixedPath(getMessageSpec().getMessageSpecManager().getReceiveDownloadDirectory());
			PropertiesUtils.storeProfile(meta, new File(directory, proxy.getMessageID() + ".lfmd"), false, true);
		} catch (IOException e) {
			throw new ProcessingException("Cannot keep the large file meta data of " + proxy.getMessageID() + ": " + e.getMessage(), e);
		}
	}
}
