/*
 * Holds the tracking details of one message as plain mutable fields and renders them as an XML
 * text fragment or as a namespaced DOM subtree. Callers fill the fields through setters before
 * rendering, and values are written as given. Both renderings emit the same elements in the same
 * order: six that are always written, then size, session, reply address and extra data only when
 * set. The object keeps no state beyond its fields.
 */
package nz.co.zalnoren.hmsonline.web.tracking;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MessageTracking {

	private String sender;

	private String recipient;

	private String messageID;

	/**
	 * Kept as text rather than a date; main fills it from the default string form of a Date.
	 */
	private String sendTimeStamp;

	private String applicationType;

	private String messageType;

	/**
	 * Defaults to 0, and any value of zero or below counts as unset, so both renderings leave it
	 * out.
	 */
	private int messageSize;

	/**
	 * This field and the two after it are optional: null means absent, and that element is then
	 * skipped in both renderings.
	 */
	private String sessionID;

	private String replyTo;

	private String otherData;

	/**
	 * @return Returns the sender.
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * @param sender
	 *            The sender to set.
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * @return Returns the recipient.
	 */
	public String getRecipient() {
		return recipient;
	}

	/**
	 * @param recipient
	 *            The recipient to set.
	 */
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/**
	 * @return Returns the messageID.
	 */
	public String getMessageID() {
		return messageID;
	}

	/**
	 * @param messageID
	 *            The messageID to set.
	 */
	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	/**
	 * @return Returns the sendTimeStamp.
	 */
	public String getSendTimeStamp() {
		return sendTimeStamp;
	}

	/**
	 * @param sendTimeStamp
	 *            The sendTimeStamp to set.
	 */
	public void setSendTimeStamp(String sendTimeStamp) {
		this.sendTimeStamp = sendTimeStamp;
	}

	/**
	 * @return Returns the applicationType.
	 */
	public String getApplicationType() {
		return applicationType;
	}

	/**
	 * @param applicationType
	 *            The applicationType to set.
	 */
	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	/**
	 * @return Returns the messageType.
	 */
	public String getMessageType() {
		return messageType;
	}

	/**
	 * @param messageType
	 *            The messageType to set.
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * @return Returns the messageSize.
	 */
	public int getMessageSize() {
		return this.messageSize;
	}

	/**
	 * @param messageSize
	 *            The messageSize to set.
	 */
	public void setMessageSize(int messageSize) {
		this.messageSize = messageSize;
	}

	/**
	 * @return Returns the replyTo.
	 */
	public String getReplyTo() {
		return replyTo;
	}

	/**
	 * @param replyTo
	 *            The replyTo to set.
	 */
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * @return Returns the otherData.
	 */
	public String getOtherData() {
		return otherData;
	}

	/**
	 * @param otherData
	 *            The otherData to set.
	 */
	public void setOtherData(String otherData) {
		this.otherData = otherData;
	}

	// get/set sessionID
	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * Builds the fragment by concatenation, one element per line, with no XML declaration or
	 * namespace, inserting field values verbatim. The result ends with a newline so it can be
	 * spliced into enclosing text, as RequestTrackingHeader does.
	 */
	public String toXMLString() {
		StringBuffer sb = new StringBuffer();

		sb.append("<MessageTracking>"); // start tag
		sb.append("\n");
		sb.append("<Sender>" + sender + "</Sender>");
		sb.append("\n");
		sb.append("<Recipient>" + recipient + "</Recipient>");
		sb.append("\n");
		sb.append("<MessageID>" + messageID + "</MessageID>");
		sb.append("\n");
		sb.append("<SendTimeStamp>" + sendTimeStamp + "</SendTimeStamp>");
		sb.append("\n");
		sb.append("<ApplicationType>" + applicationType + "</ApplicationType>");
		sb.append("\n");
		sb.append("<MessageType>" + messageType + "</MessageType>");
		sb.append("\n");

		// Example: a size of 1001 adds the line <MessageSize>1001</MessageSize>, while the default
		// 0 adds nothing.
		if (messageSize > 0) {
			sb.append("<MessageSize>" + messageSize + "</MessageSize>");
			sb.append("\n");
		}

		// Only null is tested, so an empty string still produces an empty element.
		if (sessionID != null) {
			sb.append("<SessionID>" + sessionID + "</SessionID>");
			sb.append("\n");
		}

		if (replyTo != null) {
			sb.append("<ReplyTo>" + replyTo + "</ReplyTo>");
			sb.append("\n");
		}

		if (otherData != null) {
			sb.append("<OtherData>" + otherData + "</OtherData>");
			sb.append("\n");
		}

		sb.append("</MessageTracking>");
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Uses the given Document only as a node factory. The returned element is not attached
	 * anywhere, so the caller must append it. Every child gets the same namespace, no prefix, and
	 * a single text node.
	 */
	public Element createDOMElement(Document factory) {
		String ns = "http://hpac.govt.nz/WebServices/sa/appl/200311/xsd";
		Element messageTracking = factory.createElementNS(ns, "MessageTracking");
		Element elem;

		elem = factory.createElementNS(ns, "Sender");
		elem.appendChild(factory.createTextNode(sender));
		messageTracking.appendChild(elem);

		elem = factory.createElementNS(ns, "Recipient");
		elem.appendChild(factory.createTextNode(recipient));
		messageTracking.appendChild(elem);

		elem = factory.createElementNS(ns, "MessageID");
		elem.appendChild(factory.createTextNode(messageID));
		messageTracking.appendChild(elem);

		elem = factory.createElementNS(ns, "SendTimeStamp");
		elem.appendChild(factory.createTextNode(sendTimeStamp));
		messageTracking.appendChild(elem);

		elem = factory.createElementNS(ns, "ApplicationType");
		elem.appendChild(factory.createTextNode(applicationType));
		messageTracking.appendChild(elem);

		elem = factory.createElementNS(ns, "MessageType");
		elem.appendChild(factory.createTextNode(messageType));
		messageTracking.appendChild(elem);

		// Same threshold as toXMLString, which keeps the text and DOM forms matching.
		if (messageSize > 0) {
			elem = factory.createElementNS(ns, "MessageSize");
			// A text node needs a string, so the int is converted first.
			elem.appendChild(factory.createTextNode(String.valueOf(messageSize)));
			messageTracking.appendChild(elem);
		}

		if (sessionID != null) {
			elem = factory.createElementNS(ns, "SessionID");
			elem.appendChild(factory.createTextNode(sessionID));
			messageTracking.appendChild(elem);
		}

		if (replyTo != null) {
			elem = factory.createElementNS(ns, "ReplyTo");
			elem.appendChild(factory.createTextNode(replyTo));
			messageTracking.appendChild(elem);
		}

		if (otherData != null) {
			elem = factory.createElementNS(ns, "OtherData");
			elem.appendChild(factory.createTextNode(otherData));
			messageTracking.appendChild(elem);
		}

		return messageTracking;
	}

	/**
	 * Demo that sets every field, optional ones included, so the printed fragment shows all ten
	 * elements.
	 */
	public static void main(String[] args) {

		MessageTracking msg = new MessageTracking();
		msg.setSender("Bertrand");
		msg.setRecipient("HEALTHPAC");
		msg.setMessageID("hereismessageID");
		// Concatenating with an empty string turns the current Date into its default toString
		// text.
		msg.setSendTimeStamp(new Date() + "");
		msg.setApplicationType("SPECAUTH");
		msg.setMessageType("Enquiry");
		msg.setOtherData("AA");
		msg.setMessageSize(1001);
		msg.setSessionID("bertrandSessionID");

		System.out.print(msg.toXMLString());

	}

}
