package nz.co.aldazo.hms2.messaging;

import java.io.Serializable;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

/**
 * A message of HMS with its header: sender, recipient, type, file name and the state of its processing
 * (compressed, encrypted, how far it is deprocessed). It is stored serialized in the message stores and sent
 * as the object of a JMS message.
 */
public class MessageProxy implements Serializable {
	private static final long serialVersionUID = 1L;

	private String applicationType;
	private int attempts;
	private String businessTxId;
	private byte[] clearOriginalContent;
	private byte[] content;
	private int contentSize;
	private String creationDateTime;
	private int deprocessedLevel;
	private byte[] digest;
	private X509Certificate encryptionCertificate;
	private String encryptionInterface;
	private Date expiryDate;
	private String filename;
	private String messageID;
	private String messageType;
	private String messagingInterface;
	private byte[] originalContent;
	private String otherInfo;
	private String payloadId;
	private String processingId;
	private String recipient;
	private String recipientAddress;
	private String recipientAlias;
	private String responseTo;
	private String sender;
	private String senderAlias;
	private String sendingApplication;
	private String serviceCategory;
	private String signer;
	private long timestamp;
	private int uncompressedContentSize;
	private String sessionID;
	private URL outgoingArchiveUrl;
	private URL temporaryProcessingUrl;
	private boolean compressionEnabled;
	private boolean encryptionEnabled;
	private boolean originalContentHashed;
	private boolean acknowledgementEnabled;

	public MessageProxy() {
		this.messageID = createMessageID();
		this.timestamp = System.currentTimeMillis();
	}

	public static String createMessageID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Whether the message has an expiry date that has passed.
	 */
	public boolean expired() {
		return expiryDate != null && expiryDate.getTime() < System.currentTimeMillis();
	}

	/**
	 * Writes this proxy into the JMS message (as its object).
	 */
	public void toMessage(Message message) throws JMSException {
		((ObjectMessage) message).setObject(this);
		message.setJMSCorrelationID(messageID);
	}

	/**
	 * Takes the fields of the proxy held by the JMS message.
	 */
	public void fromMessage(Message message) throws JMSException {
		MessageProxy other = (MessageProxy) ((ObjectMessage) message).getObject();
		copyFrom(other);
	}

	protected void copyFrom(MessageProxy other) {
		this.applicationType = other.applicationType;
		this.attempts = other.attempts;
		this.businessTxId = other.businessTxId;
		this.clearOriginalContent = other.clearOriginalContent;
		this.content = other.content;
		this.contentSize = other.contentSize;
		this.creationDateTime = other.creationDateTime;
		this.deprocessedLevel = other.deprocessedLevel;
		this.digest = other.digest;
		this.encryptionCertificate = other.encryptionCertificate;
		this.encryptionInterface = other.encryptionInterface;
		this.expiryDate = other.expiryDate;
		this.filename = other.filename;
		this.messageID = other.messageID;
		this.messageType = other.messageType;
		this.messagingInterface = other.messagingInterface;
		this.originalContent = other.originalContent;
		this.otherInfo = other.otherInfo;
		this.payloadId = other.payloadId;
		this.processingId = other.processingId;
		this.recipient = other.recipient;
		this.recipientAddress = other.recipientAddress;
		this.recipientAlias = other.recipientAlias;
		this.responseTo = other.responseTo;
		this.sender = other.sender;
		this.senderAlias = other.senderAlias;
		this.sendingApplication = other.sendingApplication;
		this.serviceCategory = other.serviceCategory;
		this.signer = other.signer;
		this.timestamp = other.timestamp;
		this.uncompressedContentSize = other.uncompressedContentSize;
		this.sessionID = other.sessionID;
		this.outgoingArchiveUrl = other.outgoingArchiveUrl;
		this.temporaryProcessingUrl = other.temporaryProcessingUrl;
		this.compressionEnabled = other.compressionEnabled;
		this.encryptionEnabled = other.encryptionEnabled;
		this.originalContentHashed = other.originalContentHashed;
		this.acknowledgementEnabled = other.acknowledgementEnabled;
	}

	public String getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public String getBusinessTxId() {
		return businessTxId;
	}

	public byte[] getClearOriginalContent() {
		return clearOriginalContent;
	}

	public void setClearOriginalContent(byte[] clearOriginalContent) {
		this.clearOriginalContent = clearOriginalContent;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public int getContentSize() {
		return contentSize;
	}

	public void setContentSize(int contentSize) {
		this.contentSize = contentSize;
	}

	public String getCreationDateTime() {
		return creationDateTime;
	}

	public void setCreationDateTime(String creationDateTime) {
		this.creationDateTime = creationDateTime;
	}

	public int getDeprocessedLevel() {
		return deprocessedLevel;
	}

	public void setDeprocessedLevel(int deprocessedLevel) {
		this.deprocessedLevel = deprocessedLevel;
	}

	public byte[] getDigest() {
		return digest;
	}

	public void setDigest(byte[] digest) {
		this.digest = digest;
	}

	public X509Certificate getEncryptionCertificate() {
		return encryptionCertificate;
	}

	public void setEncryptionCertificate(X509Certificate encryptionCertificate) {
		this.encryptionCertificate = encryptionCertificate;
	}

	public String getEncryptionInterface() {
		return encryptionInterface;
	}

	public void setEncryptionInterface(String encryptionInterface) {
		this.encryptionInterface = encryptionInterface;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getMessagingInterface() {
		return messagingInterface;
	}

	public void setMessagingInterface(String messagingInterface) {
		this.messagingInterface = messagingInterface;
	}

	public byte[] getOriginalContent() {
		return originalContent;
	}

	public void setOriginalContent(byte[] originalContent) {
		this.originalContent = originalContent;
	}

	public String getOtherInfo() {
		return otherInfo;
	}

	public String getPayloadId() {
		return payloadId;
	}

	public void setPayloadId(String payloadId) {
		this.payloadId = payloadId;
	}

	public String getProcessingId() {
		return processingId;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getRecipientAddress() {
		return recipientAddress;
	}

	public String getRecipientAlias() {
		return recipientAlias;
	}

	public void setRecipientAlias(String recipientAlias) {
		this.recipientAlias = recipientAlias;
	}

	public String getResponseTo() {
		return responseTo;
	}

	public void setResponseTo(String responseTo) {
		this.responseTo = responseTo;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSenderAlias() {
		return senderAlias;
	}

	public void setSenderAlias(String senderAlias) {
		this.senderAlias = senderAlias;
	}

	public String getSendingApplication() {
		return sendingApplication;
	}

	public String getServiceCategory() {
		return serviceCategory;
	}

	public String getSigner() {
		return signer;
	}

	public void setSigner(String signer) {
		this.signer = signer;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getUncompressedContentSize() {
		return uncompressedContentSize;
	}

	public void setUncompressedContentSize(int uncompressedContentSize) {
		this.uncompressedContentSize = uncompressedContentSize;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void setOutgoingArchiveUrl(URL outgoingArchiveUrl) {
		this.outgoingArchiveUrl = outgoingArchiveUrl;
	}

	public void setTemporaryProcessingUrl(URL temporaryProcessingUrl) {
		this.temporaryProcessingUrl = temporaryProcessingUrl;
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}

	public void setEncryptionEnabled(boolean encryptionEnabled) {
		this.encryptionEnabled = encryptionEnabled;
	}

	public boolean isOriginalContentHashed() {
		return originalContentHashed;
	}

	public void setOriginalContentHashed(boolean originalContentHashed) {
		this.originalContentHashed = originalContentHashed;
	}

	public void setAcknowledgementEnabled(boolean acknowledgementEnabled) {
		this.acknowledgementEnabled = acknowledgementEnabled;
	}
}
