/*
 * Holds the shared constants of the web service endpoint code: pass and fail words, a profile key,
 * a log file name, file name prefixes, a default size limit and the texts of error messages.
 * DEFAULT_MAXIMUM_MESSAGE_SIZE is worked out as 2 * 1024 * 1024 in int arithmetic and then widened
 * to long, giving 2,097,152. Every member is a compile-time constant, so the Java compiler copies
 * its value into each class that uses it. After a value changes, those classes must be recompiled
 * to see it.
 */
package net.zalnoren.hms.endpoint.ws;

public class InterconnectConstant {
	// Testing
	public static final String WS_PASS = "PASS";
	/**
	 * A plain literal paired with WS_PASS above; nothing in this class links the two beyond their
	 * grouping.
	 */
	public static final String WS_FAIL = "FAIL";
	
	// userProfile
	public static final String ACTIVEUSERPROFILE = "ACTIVEUSERPROFILE";
	// wserror.txt
	public static final String WSERROR_LOG = "wserror.txt";

	// User Profile
	public static final long DEFAULT_MAXIMUM_MESSAGE_SIZE = 2 * 1024 * 1024;

	// File Name Prefix
	public static final String FILEPREFIX_WEBSERVICE = "ws";

	/**
	 * With FILEPREFIX_WEBSERVICE this gives the two prefixes "ws" and "req"; this class does not
	 * join them into a file name.
	 */
	public static final String FILEPREFIX_REQUEST = "req";

	// Exception String Message

	public static final String ACKCODE_ENUM_INVALID = "No enum const class net.zalnoren.hms.endpoint.ws.v1.AcknowledgementCode.";

	/**
	 * One conversion failure text for each direction: proxy to endpoint request here, and endpoint
	 * back to MessageProxy below.
	 */
	public static final String CONVERSION_TO_ENDPOINT_REQUESTMESSAGE_FAILED = "Conversion to Endpoint Request Message failed.";

	public static final String CONVERSION_TO_MESSAGEPROXY_FAILED = "Conversion to MessageProxy failed.";

	/** Context & profile */

	public static final String INITIALISATION_CONTEXT_ERROR = "Initialization failed. The Web Service context is not initialized.";

	/**
	 * Kept apart from the context error above, so a reader can tell an uninitialised web service
	 * context from a bad system or user profile setup.
	 */
	public static final String INITIALISATION_PROFILE_ERROR = "Initialization failed. The system profile and user profile are not properly configured.";

	/** MessageStore & Converter */

	public static final String MESSAGESTORE_NULL = "The message store is null.";

	/**
	 * InterconnectMessageStore.send writes its own literal for a null converter, so editing this
	 * text does not change that message.
	 */
	public static final String CONVERTER_NULL = "The converter is null.";

	/** Request Message - Body & Header */

	public static final String REQUESTMESSAGE_BODY_NULL = "The request message's body is null.";

	/**
	 * Unlike REQUESTMESSAGE_BODY_NULL, this text also covers a body whose content is present but
	 * incomplete.
	 */
	public static final String REQUESTMESSAGE_BODYCONTENT_NULL = "The request message's body content is null or incomplete.";

	public static final String REQUESTMESSAGE_HEADER_NULL = "The request message's header is null.";

	public static final String REQUESTMESSAGE_SENDER_NULL = "The request sender's address is null.";

	public static final String REQUESTMESSAGE_RECIPIENT_NULL = "The request recipient's address is null.";

	public static final String REQUESTMESSAGE_MSGTYPE_NULL = "The request message's message type is null.";

	public static final String REQUESTMESSAGE_MESSAGEID_NULL = "The request message's id is null.";

	public static final String REQUESTMESSAGE_APPTYPE_NULL = "The request message's application type is null.";

	public static final String REQUESTMESSAGE_TRIGGEREVENT_NULL = "The request message type's trigger event is null.";

	public static final String REQUESTMESSAGE_VERSIONID_NULL = "The request message type's version id is null.";

	/**
	 * The _NULL text is for an address with no identifier at all; the _CHOICE text below asks for
	 * either namespaceId or the universalId/universalIdType pair.
	 */
	public static final String REQUESTMESSAGE_SENDERNAMESPACE_ADDRESS_NULL = "The request sender address's namespaceId or universalIdentifier must have value.";

	public static final String REQUESTMESSAGE_SENDERNAMESPACE_ADDRESS_CHOICE = "Either one of the request sender address's namespaceId or universalId/universalIdType must have a value.";

	/**
	 * Recipient counterparts of the two sender address texts above, worded the same way.
	 */
	public static final String REQUESTMESSAGE_RECIPIENTNAMESPACE_ADDRESS_NULL = "The request recipient address's namespaceId or universalIdentifier must have value.";

	public static final String REQUESTMESSAGE_RECIPIENTNAMESPACE_ADDRESS_CHOICE = "Either one of the request recipient address's namespaceId or universalId/universalIdType must have a value.";

	public static final String REQUESTMESSAGE_PROCESSINGID_NULL = "The request message's processing id is null.";

	/**
	 * One text covers two cases: a sender namespace missing from the web service accounts, and a
	 * sender that is not configured for web service.
	 */
	public static final String REQUESTMESSAGE_SENDER_NOTFOUND = "The request message's sender namespace does not exist in the list of Web Service accounts or request message's sender is not web-service configured.";

	/**
	 * Compares the sender address in the request with the sender field inside the HL7 payload; the
	 * next constant does the same for the recipient.
	 */
	public static final String REQUESTMESSAGE_SENDINGFACILITY_NOTMATCHED = "Sender address does not match the sender field in the HL7 payload.";

	public static final String REQUESTMESSAGE_RECEIVINGFACILITY_NOTMATCHED = "Recipient address does not match the recipient field in the HL7 payload.";

	public static final String REQUESTMESSAGE_MESSAGEFILENAMEEXTENSION_RESTRICTED = "The request message name or message filename extension is restricted";

	/** Profile & Message Spec */

	public static final String USERPROFILE_MSGSPEC_APPTYPE_NULL = "The user messageSpec's application type is not configured in the user profile.";

	/**
	 * The same words appear as a literal in InterconnectMessageStore.send, so a change here does
	 * not reach that thrown message.
	 */
	public static final String USERPROFILE_MSGSPECMANAGER_NULL = "The user profile's messageSpecManager is null.";

	/**
	 * The send directory and send error directory each get their own text, so the message tells
	 * which of the two is misconfigured.
	 */
	public static final String USERPROFILE_MSGSPECMANAGER_SENDDIR_ERROR = "The send directory is not configured properly.";

	public static final String USERPROFILE_MSGSPECMANAGER_SENDERRORDIR_ERROR = "The send error directory is not configured properly.";

	public static final String USERPROFILE_MSGSPEC_NULL = "The user messageSpec's message type is not configured properly in the user profile.";

	public static final String USERPROFILE_MSGSPEC_URI_NULL = "The user messageSpec's URI is not configured in the user profile.";

	/** Proxy */

	public static final String PROXY_APPLICATIONTYPE_EMPTY = "Proxy's ApplicationType is empty.";

	/**
	 * Every proxy text has the form "Proxy's X is empty.", one for each MessageProxy property that
	 * is checked.
	 */
	public static final String PROXY_MESSAGETYPE_EMPTY = "Proxy's MessageType is empty.";

	public static final String PROXY_SENDERALIAS_EMPTY = "Proxy's SenderAlias is empty.";

	public static final String PROXY_SENDER_EMPTY = "Proxy's Sender is empty.";

	public static final String PROXY_RECIPIENTALIAS_EMPTY = "Proxy's RecipientAlias is empty.";

	public static final String PROXY_RECIPIENT_EMPTY = "Proxy's Recipient is empty.";

	public static final String PROXY_MESSAGEID_EMPTY = "Proxy's MessageID is empty.";

	public static final String PROXY_RESPONSETO_EMPTY = "Proxy's ResponseTo is empty.";

	public static final String PROXY_OTHERINFO_EMPTY = "Proxy's OtherInfo is empty.";

	public static final String PROXY_SENDINGAPPLICATION_EMPTY = "Proxy's SendingApplication is empty.";

	public static final String PROXY_BUSINESSTXID_EMPTY = "Proxy's BusinessTxId is empty.";

	public static final String PROXY_CONTENT_EMPTY = "Proxy's Content is empty.";

	/**
	 * The text names a creation timestamp, while the constant's name says only TIMESTAMP.
	 */
	public static final String PROXY_TIMESTAMP_EMPTY = "Proxy's Creation Timestamp is empty.";

}
