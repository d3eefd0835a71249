package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Processor that maps the messages it processes into another format.
 */
public class MappingMessageProcessor extends MessageProcessor {

	public MappingMessageProcessor(MessageSpec messageSpec) {
		super(messageSpec);
	}

	/** Starts the mapping anew for the next message. */
	public void reset() {
		clear();
	}
}
