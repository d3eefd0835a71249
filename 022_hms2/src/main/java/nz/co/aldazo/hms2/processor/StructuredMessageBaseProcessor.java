package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.messaging.MessageSpec;

/**
 * Base of the processors of structured (HL7) messages, which read their addresses from the message.
 */
public class StructuredMessageBaseProcessor extends MessageProcessor {

	public StructuredMessageBaseProcessor(MessageSpec messageSpec) {
		super(messageSpec);
	}

	/**
	 * Whether the two names are the same mailbox (case and .NET form aside).
	 */
	public static boolean isMailboxSame(String mailbox, String other) {
		if (mailbox == null || other == null) {
			return false;
		}
		return DotNetNaming.fromDotNetName(mailbox.trim()).equalsIgnoreCase(DotNetNaming.fromDotNetName(other.trim()));
	}
}
