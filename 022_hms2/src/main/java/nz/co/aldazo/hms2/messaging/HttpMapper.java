package nz.co.aldazo.hms2.messaging;

import java.nio.charset.StandardCharsets;

import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.HmsTransportResponse;
import net.zalnoren.smd.hlkapi.messaging.Message;
import net.zalnoren.smd.hlkapi.messaging.StatusCode;

import org.apache.commons.codec.binary.Base64;

/**
 * Maps the messages of the client (message proxies) to the messages of the HTTP messaging service and back.
 * An acknowledgement goes as a transport response whose status tells positive or negative and whose result
 * message holds the error.
 */
public class HttpMapper {

	private HttpMapper() {
	}

	public static HmsMessage toHmsMessage(MessageProxy proxy) {
		HmsMessage message;
		if (proxy instanceof AcknowledgementProxy) {
			AcknowledgementProxy ack = (AcknowledgementProxy) proxy;
			HmsTransportResponse response = new HmsTransportResponse();
			boolean positive = ack.getAcknowledgementType() == AcknowledgementProxy.POSITIVE;
			response.setStatusCode(positive ? StatusCode.SUCCESS : StatusCode.ERROR);
			if (!positive && ack.getContent() != null) {
				response.setResultMessage(new String(ack.getContent(), StandardCharsets.UTF_8));
			}
			response.setDigestValue(ack.getDigest());
			message = response;
		} else {
			message = new HmsMessage();
			message.setContent(proxy.getContent());
		}
		message.setProperty(Message.PROPERTY_MSG_ID, proxy.getMessageID());
		message.setProperty(Message.PROPERTY_RESPONSE_ID, proxy.getResponseTo());
		message.setProperty(Message.PROPERTY_SENDER, proxy.getSender());
		message.setProperty(Message.PROPERTY_RECIPIENT, proxy.getRecipient());
		message.setProperty(Message.PROPERTY_APP_TYPE, proxy.getApplicationType());
		message.setProperty(Message.PROPERTY_MSG_TYPE, proxy.getMessageType());
		message.setProperty(Message.PROPERTY_FILE_NAME, proxy.getFilename());
		message.setProperty(Message.PROPERTY_MESSAGING_INTERFACE, proxy.getMessagingInterface());
		message.setProperty(Message.PROPERTY_ENCRYPTION_INTERFACE, proxy.getEncryptionInterface());
		message.setProperty(Message.PROPERTY_COMPRESSION_ENABLED, Boolean.valueOf(proxy.isCompressionEnabled()));
		message.setProperty(Message.PROPERTY_ENCRYPTION_ENABLED, Boolean.valueOf(proxy.isEncryptionEnabled()));
		message.setProperty(Message.PROPERTY_CREATION_DATETIME, proxy.getCreationDateTime());
		message.setProperty(Message.PROPERTY_SIGNER, proxy.getSigner());
		message.setProperty(Message.PROPERTY_BUSINESS_TX_ID, proxy.getBusinessTxId());
		message.setProperty(Message.PROPERTY_PROCESSING_ID, proxy.getProcessingId());
		message.setProperty(Message.PROPERTY_SERVICE_CATEGORY, proxy.getServiceCategory());
		message.setProperty(Message.PROPERTY_SENDING_APPLICATION, proxy.getSendingApplication());
		message.setProperty(Message.PROPERTY_SENDER_ALIAS, proxy.getSenderAlias());
		message.setProperty(Message.PROPERTY_RECIPIENT_ALIAS, proxy.getRecipientAlias());
		message.setProperty(Message.PROPERTY_RECIPIENT_ADDRESS, proxy.getRecipientAddress());
		if (proxy.getDigest() != null) {
			message.setProperty(Message.PROPERTY_DIGEST, new String(Base64.encodeBase64(proxy.getDigest()), StandardCharsets.US_ASCII));
		}
		return message;
	}

	/** The message proxy of a message received over HTTP. */
	public static MessageProxy toMessageProxy(HmsMessage message) {
		MessageProxy proxy;
		if (message instanceof HmsTransportResponse) {
			HmsTransportResponse response = (HmsTransportResponse) message;
			AcknowledgementProxy ack = new AcknowledgementProxy();
			ack.setAcknowledgementType(response.getStatusCode() == StatusCode.ERROR ? AcknowledgementProxy.NEGATIVE : AcknowledgementProxy.POSITIVE);
			if (response.getResultMessage() != null) {
				ack.setContent(response.getResultMessage().getBytes(StandardCharsets.UTF_8));
			}
			ack.setOriginalPayloadDigest(response.getDigestValue());
			proxy = ack;
		} else {
			proxy = new MessageProxy();
			proxy.setContent(message.getContent());
		}
		String id = (String) message.getProperty(Message.PROPERTY_MSG_ID);
		if (id != null) {
			proxy.setMessageID(id);
		}
		proxy.setResponseTo((String) message.getProperty(Message.PROPERTY_RESPONSE_ID));
		proxy.setSender((String) message.getProperty(Message.PROPERTY_SENDER));
		proxy.setRecipient((String) message.getProperty(Message.PROPERTY_RECIPIENT));
		proxy.setApplicationType((String) message.getProperty(Message.PROPERTY_APP_TYPE));
		proxy.setMessageType((String) message.getProperty(Message.PROPERTY_MSG_TYPE));
		proxy.setFilename((String) message.getProperty(Message.PROPERTY_FILE_NAME));
		proxy.setMessagingInterface((String) message.getProperty(Message.PROPERTY_MESSAGING_INTERFACE));
		proxy.setEncryptionInterface((String) message.getProperty(Message.PROPERTY_ENCRYPTION_INTERFACE));
		proxy.setCompressionEnabled(Boolean.parseBoolean((String) message.getProperty(Message.PROPERTY_COMPRESSION_ENABLED)));
		proxy.setEncryptionEnabled(Boolean.parseBoolean((String) message.getProperty(Message.PROPERTY_ENCRYPTION_ENABLED)));
		proxy.setCreationDateTime((String) message.getProperty(Message.PROPERTY_CREATION_DATETIME));
		proxy.setSigner((String) message.getProperty(Message.PROPERTY_SIGNER));
		String digest = (String) message.getProperty(Message.PROPERTY_DIGEST);
		if (digest != null) {
			proxy.setDigest(Base64.decodeBase64(digest.getBytes(StandardCharsets.US_ASCII)));
		}
		return proxy;
	}

	/**
	 * The acknowledgement of a message received over HTTP, to go back to its sender: positive, or negative with
	 * the error when one is given.
	 */
	public static AcknowledgementProxy toAcknowledgmentProxy(MessageProxy proxy, String errorDetail) {
		AcknowledgementProxy ack = new AcknowledgementProxy();
		ack.setAcknowledgementType(errorDetail == null ? AcknowledgementProxy.POSITIVE : AcknowledgementProxy.NEGATIVE);
		if (errorDetail != null) {
			ack.setContent(errorDetail.getBytes(StandardCharsets.UTF_8));
		}
		ack.setResponseTo(proxy.getMessageID());
		ack.setSender(proxy.getRecipient());
		ack.setRecipient(proxy.getSender());
		ack.setApplicationType(proxy.getApplicationType());
		ack.setMessageType(proxy.getMessageType());
		ack.setFilename(proxy.getFilename());
		ack.setMessagingInterface(proxy.getMessagingInterface());
		ack.setDigest(proxy.getDigest());
		ack.setOriginalPayloadDigest(proxy.getDigest());
		return ack;
	}
}
