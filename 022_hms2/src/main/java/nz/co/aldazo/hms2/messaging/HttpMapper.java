package nz.co.aldazo.hms2.messaging;

import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.HmsTransportResponse;
import nz.co.aldazo.hms2.connection.global.response.MessagingConstant;

/**
 * Maps messages between HMS and the HTTP messaging service: the content travels as is, the header as the
 * properties of the HMS message.
 */
public class HttpMapper {

	/**
	 * The HTTP message of a processed message, or the transport response of an acknowledgement.
	 */
	public static HmsMessage toHmsMessage(MessageProxy proxy) {
		HmsMessage message = proxy instanceof AcknowledgementProxy ? new HmsTransportResponse() : new HmsMessage();
		message.setContent(proxy.getContent());
		message.setProperty("messageId", proxy.getMessageID());
		message.setProperty("sender", proxy.getSender());
		message.setProperty("recipient", proxy.getRecipient());
		message.setProperty("applicationType", proxy.getApplicationType());
		message.setProperty("filename", proxy.getFilename());
		message.setProperty("responseTo", proxy.getResponseTo());
		message.setProperty("sessionId", proxy.getSessionID());
		message.setProperty("compressed", String.valueOf(proxy.isCompressionEnabled()));
		message.setProperty("encrypted", String.valueOf(proxy.isEncryptionEnabled()));
		message.setProperty("encryptionInterface", proxy.getEncryptionInterface());
		message.setProperty("uncompressedSize", String.valueOf(proxy.getUncompressedContentSize()));
		if (proxy instanceof AcknowledgementProxy) {
			message.setProperty("acknowledgementType", String.valueOf(((AcknowledgementProxy) proxy).getAcknowledgementType()));
		}
		return message;
	}

	/**
	 * The acknowledgement of a message received over HTTP, to its sender: positive, or negative with the error
	 * when there is one. It is clear (not processed).
	 */
	public static AcknowledgementProxy toAcknowledgmentProxy(MessageProxy proxy, String errorDetail) {
		AcknowledgementProxy ack = new AcknowledgementProxy();
		ack.setAcknowledgementType(errorDetail == null ? AcknowledgementProxy.POSITIVE : AcknowledgementProxy.NEGATIVE);
		ack.setSender(proxy.getRecipient());
		ack.setRecipient(proxy.getSender());
		ack.setResponseTo(proxy.getMessageID());
		ack.setApplicationType(proxy.getApplicationType());
		ack.setFilename(proxy.getFilename());
		ack.setMessagingInterface(MessagingConstant.MessagingType.HTTP.toString());
		ack.setContent((errorDetail == null ? "Message " + proxy.getMessageID() + " received." : errorDetail).getBytes());
		return ack;
	}
}
