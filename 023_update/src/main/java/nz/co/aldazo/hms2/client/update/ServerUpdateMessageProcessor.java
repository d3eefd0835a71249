/*
 * Handles update messages for the admin messaging layer: inbound untyped content is parsed as an
 * update, routed to the mailbox it names and stamped with the originating type and this spec's
 * application type. Outbound content is only checked to parse as an acknowledgement, and no
 * acknowledgement proxies are built.
 */
package nz.co.aldazo.hms2.client.update;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.UpdateException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.processor.AdminMessageProcessor;

public class ServerUpdateMessageProcessor extends AdminMessageProcessor {
	private static final String[] strings;
	static {
		// After this block strings[0] is the acknowledgement parse message, [1] the update parse
		// message, [2] the missing mailbox message and [3] the clear message.
		String[] encoded = { "UPDATE", "UPDATE_ACK", "Could not parse the update acknowledgement", "Could not parse the update message", "The update message has no mailbox", "Could not clear the processor" };
		String[] decoded = encoded;
		ORIGINATING_MESSAGE = decoded[0];
		ACKNOWLEDGEMENT_MESSAGE = decoded[1];
		strings = new String[] { decoded[2], decoded[3], decoded[4],
				decoded[5] };
	}

	public ServerUpdateMessageProcessor(MessageSpec messageSpec) {
		super(messageSpec);
	}

	@Override
	public void clear() {
		try {
			// Any Throwable from the parent is swallowed and logged only in debug mode, so
			// clearing never fails for the caller.
			super.clear();
		} catch (Throwable t) {
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[3], t);
			}
		}
	}

	public void doProcess(MessageProxy messageProxy) throws ProcessingException {
		byte[] content = messageProxy.getContent();
		// Messages that already have a type pass through unchanged.
		if (messageProxy.getMessageType() == null) {
			UpdateMessage message = new UpdateMessage();
			try {
				message.parseMessage(content);
			} catch (UpdateException e) {
				throw new ProcessingException(strings[1], e);
			}
			// The recipient comes from the mailbox, so a null or empty one is rejected.
			if (message.getMailbox() == null || message.getMailbox().equals(""))
				throw new ProcessingException(strings[2]);
			messageProxy.setRecipient(message.getMailbox());
			messageProxy.setMessageID(message.getMessageID());
			messageProxy.setMessageType(ORIGINATING_MESSAGE);
			messageProxy.setApplicationType(getMessageSpec()
					.getApplicationType());
		}
	}

	public void doDeprocess(MessageProxy operatingMessageProxy)
			throws ProcessingException {
		byte[] content = operatingMessageProxy.getContent();
		Acknowledgement ack = new Acknowledgement();
		try {
			// The parsed acknowledgement is discarded; this only rejects content that doesn't
			// parse.
			ack.parseMessage(content);
		} catch (UpdateException e) {
			throw new ProcessingException(strings[0], e);
		}
	}

	protected AcknowledgementProxy doCreateAcknowledgement(
			MessageProxy messageProxy) throws ProcessingException {
		return null;
	}

	protected AcknowledgementProxy doCreateNegativeAcknowledgement(
			MessageProxy messageProxy, Exception exception)
			throws ProcessingException {
		return null;
	}

	protected static final String ORIGINATING_MESSAGE;

	protected static final String ACKNOWLEDGEMENT_MESSAGE;
}
