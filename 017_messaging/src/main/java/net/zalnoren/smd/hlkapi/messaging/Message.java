/*
 * Contract for a message: a byte[] content body plus named properties, with the string constants
 * below as the property keys. Callers read and write one property at a time by key, or read or
 * replace the whole map at once.
 */
package net.zalnoren.smd.hlkapi.messaging;

import java.util.HashMap;
import java.util.Map;

public interface Message {
	
	static final String PROPERTY_ACK_CODE = "acknowledgementCode";
	static final String PROPERTY_ACKNOWLEDGEMENT_ENABLED = "acknowledgementEnabled";
	static final String PROPERTY_APP_TYPE = "applicationType";
	static final String PROPERTY_BUSINESS_TX_ID = "businessTxId";
	static final String PROPERTY_COMPRESSION_ENABLED = "commpressionEnabled";
	static final String PROPERTY_CREATION_DATETIME = "creationDateTime";
	static final String PROPERTY_ENCRYPTION_ENABLED = "encryptionEnabled";
	static final String PROPERTY_ENCRYPTION_INTERFACE = "encryptionInterface";
	/**
	 * The constant's name and its key text differ: the key stored is "gatewayLookupMailbox", so
	 * look it up through this constant.
	 */
	static final String PROPERTY_GATEWAY_QUEUE_NAME = "gatewayLookupMailbox";
	static final String PROPERTY_FILE_NAME = "filename";
	static final String PROPERTY_LOINC_CODE = "loincCode";
	static final String PROPERTY_MESSAGE_DEFINITION = "messageDefinition";
	static final String PROPERTY_PROCESSOR_PARAMETERS = "processorParameters";
	static final String PROPERTY_MSG_ID = "messageId";
	static final String PROPERTY_MSG_TYPE = "messageType";
    static final String PROPERTY_MESSAGING_INTERFACE = "messagingInterface";
	static final String PROPERTY_PROCESSING_ID = "processingId";
	static final String PROPERTY_RECIPIENT = "recipient";
	static final String PROPERTY_RECIPIENT_ALIAS = "recipientAlias";
	static final String PROPERTY_RECIPIENT_ADDRESS = "recipientAddress";
	/**
	 * Stored under "responseTo"; the payload variant below uses "payloadResponseTo".
	 */
	static final String PROPERTY_RESPONSE_ID = "responseTo";
	static final String PROPERTY_PAYLOAD_RESPONSE_ID = "payloadResponseTo";
	static final String PROPERTY_SEALED_SESSION_KEY = "sealedSessionKey";
	static final String PROPERTY_SENDER = "sender";
	static final String PROPERTY_SERVICE_CATEGORY = "serviceCategory";
	static final String PROPERTY_SENDER_ALIAS = "senderAlias";
	static final String PROPERTY_SENDING_APPLICATION = "sendingApplication";
	/**
	 * The key is "serviceInterface", which does not match the constant's name.
	 */
	static final String PROPERTY_MESSAGE_SERV_INTERFACE = "serviceInterface";
	static final String PROPERTY_SESSION_ID = "sessionId";
	static final String PROPERTY_SIGNATURE = "signature";
	static final String PROPERTY_SIGNER = "signer";
	static final String PROPERTY_DIGEST = "digest";
	static final String PROPERTY_ORIGINAL_DIGEST = "originalDigest";
	
    static final String PROPERTY_APPLICATION_ACKNOWLEDGEMENT_CONTENT =
        "acknowledgementContent";
    
    void setContent(byte[] content);
    byte[] getContent();

	/**
	 * Single values are typed as Object, while getAllProperties and getProperties expose their
	 * values as String.
	 */
	Object getProperty(String propertyName);

	void setProperty(String propertyName,Object propertyValue);

	/**
	 * There are two map views: this one is typed as Map and getProperties as HashMap, and
	 * setProperties takes a HashMap.
	 */
	Map<String,String>getAllProperties();
	
	public HashMap<String,String> getProperties ();
	
	public void setProperties (HashMap<String,String> properties);

}
