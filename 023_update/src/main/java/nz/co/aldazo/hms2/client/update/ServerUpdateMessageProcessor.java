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
		String[] encoded = { "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int position = 0;
			// each character is XORed with a five-value repeating key
			do {
				int key;
				switch (position % 5) {
				case 0:
					key = 70;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 9;
					break;
				case 3:
					key = 2;
					break;
				default:
					key = 101;
					break;
				}
				chars[position] = (char) (chars[position] ^ key);
				position++;
			} while (position < chars.length);
			decoded[index] = new String(chars).intern();
		}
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
			super.clear();
		} catch (Throwable t) {
			if (Debug.isDebugMode(this)) {
				Debug.debug(strings[3], t);
			}
		}
	}

	public void doProcess(MessageProxy messageProxy) throws ProcessingException {
		byte[] content = messageProxy.getContent();
		if (messageProxy.getMessageType() == null) {
			UpdateMessage message = new UpdateMessage();
			try {
				message.parseMessage(content);
			} catch (UpdateException e) {
				throw new ProcessingException(strings[1], e);
			}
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
