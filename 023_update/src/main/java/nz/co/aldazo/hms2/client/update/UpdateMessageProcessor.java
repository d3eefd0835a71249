package nz.co.aldazo.hms2.client.update;

import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.UpdateException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.processor.AdminMessageProcessor;

/**
 * The processor of the client's UPDATE message spec
 * (<code>UpdateUtils.UPDATE_MESSAGESPEC_PROCESSOR</code>): a received update
 * message is handed to the <code>UpdateManager</code> to be downloaded and
 * applied; the update acknowledgements the updater writes to the process
 * directory leave as they are.
 */
public class UpdateMessageProcessor extends AdminMessageProcessor {

	public UpdateMessageProcessor(MessageSpec messageSpec) {
		super(messageSpec);
	}

	public void doProcess(MessageProxy messageProxy) throws ProcessingException {
	}

	public void doDeprocess(MessageProxy messageProxy) throws ProcessingException {
		UpdateMessage message = new UpdateMessage();
		try {
			message.parseMessage(messageProxy.getContent());
		} catch (UpdateException e) {
			throw new ProcessingException("Could not parse the update message", e);
		}
		message.setSender(messageProxy.getSender());
		UpdateManager.download(message);
	}

	protected AcknowledgementProxy doCreateAcknowledgement(MessageProxy messageProxy) throws ProcessingException {
		return null;
	}

	protected AcknowledgementProxy doCreateNegativeAcknowledgement(MessageProxy messageProxy, Exception exception)
		throws ProcessingException {
		return null;
	}

}
