package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Base of the processors of administration messages (updates, certificates), which HMS itself handles.
 */
public class AdminMessageProcessor extends MessageProcessor {

	public AdminMessageProcessor(MessageSpec messageSpec) {
		super(messageSpec);
	}
}
