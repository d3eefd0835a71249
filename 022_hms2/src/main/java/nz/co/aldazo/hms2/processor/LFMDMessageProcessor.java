package nz.co.aldazo.hms2.processor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Processor of the large-file meta data messages; their dates are written in {@link #DATEFORMAT}.
 */
public class LFMDMessageProcessor extends MessageProcessor {

	public static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	public LFMDMessageProcessor(MessageSpec messageSpec) {
		super(messageSpec);
	}
}
