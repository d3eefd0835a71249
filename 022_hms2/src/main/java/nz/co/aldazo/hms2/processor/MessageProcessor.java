package nz.co.aldazo.hms2.processor;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import org.apache.commons.lang.StringUtils;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.connection.global.response.MessagingCapability;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.HMSExceptionUtils;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.security.EncryptorFactory;

/**
 * Prepares the messages of a message spec for sending and opens received ones. Processing compresses the
 * content and then encrypts it, as the spec enables; deprocessing decrypts (level 1), decompresses (level 2)
 * and hands the clear message to the processor (level 3). Processors of special message types extend it and
 * fill in the do... steps.
 */
public class MessageProcessor {

	private final MessageSpec messageSpec;

	private ConnectionClient connectionClient;

	public MessageProcessor(MessageSpec messageSpec) {
		this.messageSpec = messageSpec;
	}

	public MessageSpec getMessageSpec() {
		return messageSpec;
	}

	/** The client of the connection service, for processors that look up addresses. */
	public void setConnectionClient(ConnectionClient connectionClient) {
		this.connectionClient = connectionClient;
	}

	/** Forgets what the processor holds from the last message. */
	public void clear() {
	}

	private UserProfile getUserProfile() {
		return messageSpec.getMessageSpecManager().getUserProfile();
	}

	/**
	 * Fills in the header fields the message lacks from its spec: the recipient.
	 */
	public void readMessageHeader(MessageProxy proxy) {
		if (proxy.getRecipient() == null || proxy.getRecipient().length() == 0) {
			proxy.setRecipient(messageSpec.getRecipient());
		}
		if (proxy.getApplicationType() == null) {
			proxy.setApplicationType(messageSpec.getApplicationType());
		}
	}

	/**
	 * Processes an outgoing message: the processor's own step, then compression and encryption as the message
	 * asks for.
	 */
	public void process(MessageProxy proxy) throws ProcessingException, CommunicationException, ConnectionException {
		doProcess(proxy);
		readMessageHeader(proxy);
		proxy.setUncompressedContentSize(proxy.getContent().length);
		compressAndEncrypt(proxy, proxy.isCompressionEnabled(), proxy.isEncryptionEnabled());
	}

	/**
	 * Prepares an acknowledgement up to the level: 0 leaves it clear, 1 compresses it, 2 compresses and
	 * encrypts it.
	 */
	public void process(AcknowledgementProxy ack, int level) throws ProcessingException, CommunicationException, ConnectionException {
		ack.setUncompressedContentSize(ack.getContent().length);
		ack.setCompressionEnabled(level >= 1);
		ack.setEncryptionEnabled(level >= 2);
		compressAndEncrypt(ack, level >= 1, level >= 2);
	}

	private void compressAndEncrypt(MessageProxy proxy, boolean compress, boolean encrypt) throws ProcessingException, CommunicationException, ConnectionException {
		if (compress) {
			proxy.setContent(compress(proxy.getContent()));
		}
		if (encrypt) {
			if (proxy.getEncryptionCertificate() == null && connectionClient != null) {
				lookupRecipient(proxy);
			} else if (proxy.getEncryptionInterface() == null) {
				proxy.setEncryptionInterface(messageSpec.getEncryptionInterface());
			}
			try {
				new EncryptorFactory().createEncryptor(proxy.getEncryptionInterface()).encrypt(proxy, getUserProfile());
			} catch (CommunicationException e) {
				throw e;
			} catch (ConnectionException e) {
				throw e;
			} catch (ProcessingException e) {
				throw e;
			} catch (HMSException e) {
				throw new ProcessingException("Cannot encrypt the message " + proxy.getMessageID() + ": " + e.getMessage(), e);
			} catch (Exception e) {
				throw new ProcessingException("Cannot create the encryptor " + proxy.getEncryptionInterface() + ": " + e, e);
			}
		}
		proxy.setContentSize(proxy.getContent().length);
	}

	/**
	 * Takes how the recipient receives messages from the connection service: the encryption and its
	 * certificate.
	 */
	private void lookupRecipient(MessageProxy proxy) throws CommunicationException, ConnectionException {
		MessagingCapability capability;
		try {
			capability = connectionClient.sendMessagingCapabilityLookupRequest(getUserProfile(), proxy);
		} catch (LDAPLookupException e) {
			throw new CommunicationException("Cannot look up the recipient " + proxy.getRecipient() + ": " + e.getMessage(), e);
		}
		proxy.setEncryptionCertificate(capability.getEncryptionCertificate());
		if (capability.getEncryptionInterface() != null) {
			proxy.setEncryptionInterface(capability.getEncryptionInterface().name());
		}
		if (capability.getMessagingInterface() != null) {
			proxy.setMessagingInterface(capability.getMessagingInterface().name());
		}
	}

	private static byte[] compress(byte[] content) {
		Deflater deflater = new Deflater();
		deflater.setInput(content);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(content.length / 2 + 16);
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * Deprocesses a received message to its clear content and hands it to the processor's own step.
	 */
	public void deprocess(MessageProxy proxy) throws ProcessingException, CommunicationException, ConnectionException {
		decryptAndDecompress(proxy);
		doDeprocess(proxy);
		proxy.setDeprocessedLevel(3);
	}

	/**
	 * Decrypts (level 1) and then decompresses (level 2) the content, each when the message asks for it and it
	 * is not done yet.
	 */
	public void decryptAndDecompress(MessageProxy proxy) throws ProcessingException, CommunicationException, ConnectionException {
		if (proxy.isEncryptionEnabled() && proxy.getDeprocessedLevel() < 1) {
			try {
				new EncryptorFactory().createEncryptor(proxy.getEncryptionInterface()).decrypt(proxy, getUserProfile());
			} catch (CommunicationException e) {
				throw e;
			} catch (ConnectionException e) {
				throw e;
			} catch (HMSException e) {
				throw new ProcessingException("Cannot decrypt the message " + proxy.getMessageID() + ": " + e.getMessage(), e);
			} catch (Exception e) {
				throw new ProcessingException("Cannot create the encryptor " + proxy.getEncryptionInterface() + ": " + e, e);
			}
		}
		if (proxy.getDeprocessedLevel() < 1) {
			proxy.setDeprocessedLevel(1);
		}
		if (proxy.isCompressionEnabled() && proxy.getDeprocessedLevel() < 2) {
			try {
				proxy.setContent(FileUtils.decompress(proxy.getContent()));
			} catch (Exception e) {
				throw new ProcessingException("Cannot decompress the message " + proxy.getMessageID() + ": " + e.getMessage(), e);
			}
		}
		if (proxy.getDeprocessedLevel() < 2) {
			proxy.setDeprocessedLevel(2);
		}
	}

	/** @return the positive acknowledgement, or null when the message spec asks for none or the message is one (a response). */
	public AcknowledgementProxy createAcknowledgement(MessageProxy proxy) throws ProcessingException {
		return messageSpec.isAcknowledgementEnabled() && StringUtils.isEmpty(proxy.getResponseTo()) ? doCreateAcknowledgement(proxy) : null;
	}

	public AcknowledgementProxy createNegativeAcknowledgement(MessageProxy proxy) throws ProcessingException {
		return doCreateNegativeAcknowledgement(proxy, null);
	}

	public AcknowledgementProxy createNegativeAcknowledgement(MessageProxy proxy, Exception exception) throws ProcessingException {
		return doCreateNegativeAcknowledgement(proxy, exception);
	}

	/**
	 * A negative acknowledgement of an outgoing message that could not be sent, as if its recipient had sent it:
	 * clear, not yet processed.
	 */
	public AcknowledgementProxy createRawOutgoingNegativeAcknowledgement(MessageProxy proxy, Exception exception) throws ProcessingException {
		AcknowledgementProxy ack = acknowledgement(proxy, AcknowledgementProxy.NEGATIVE, exception);
		ack.setSender(proxy.getRecipient());
		ack.setRecipient(proxy.getSender());
		return ack;
	}

	/** The processor's own step on an outgoing message. */
	protected void doProcess(MessageProxy proxy) throws ProcessingException {
	}

	/** The processor's own step on a received, clear message. */
	protected void doDeprocess(MessageProxy proxy) throws ProcessingException {
	}

	/** The positive acknowledgement of a received message, to its sender. */
	protected AcknowledgementProxy doCreateAcknowledgement(MessageProxy proxy) throws ProcessingException {
		return acknowledgement(proxy, AcknowledgementProxy.POSITIVE, null);
	}

	/** The negative acknowledgement of a received message that failed, to its sender. */
	protected AcknowledgementProxy doCreateNegativeAcknowledgement(MessageProxy proxy, Exception exception) throws ProcessingException {
		return acknowledgement(proxy, AcknowledgementProxy.NEGATIVE, exception);
	}

	private AcknowledgementProxy acknowledgement(MessageProxy proxy, int type, Exception exception) {
		AcknowledgementProxy ack = new AcknowledgementProxy();
		ack.setAcknowledgementType(type);
		ack.setSender(proxy.getRecipient());
		ack.setRecipient(proxy.getSender());
		ack.setResponseTo(proxy.getMessageID());
		ack.setApplicationType(proxy.getApplicationType());
		ack.setFilename(proxy.getFilename());
		String text = type == AcknowledgementProxy.POSITIVE ? "Message " + proxy.getMessageID() + " received."
				: exception != null ? HMSExceptionUtils.createIncomingProcessingErrorMessage(exception) : "Message " + proxy.getMessageID() + " rejected.";
		ack.setContent(text.getBytes());
		return ack;
	}
}
