/*
 * Shared constants for the web layer: namespace URIs and prefixes for the service schemas and
 * WSDL, the standard SOAP encoding and XML Schema namespaces, encoding names, a message-type label
 * and the style codes.
 */
package nz.co.zalnoren.hmsonline.web;

/**
 * define some constants used in the HMSOnline project.
 */
public interface HmsonlineConstants {
	public static final String HMSONLINE_SERVER_NAME = "ZalnoRen Quantum";
	public static final String HOL_SCHEMA_XMLNS = "http://www.zalnoren.net/hmsonline/v2";
	public static final String SG = "SG";
	public static final String SG_SCHEMA_XMLNS = "urn:submissionGateway";
	public static final String HOL_SCHEMA_PREFIX = "hol";
	public static final String HOL_WSDL_XMLNS = "http://www.zalnoren.net/hmsonline/v2/wsdl";
	public static final String HOL_WSDL_PREFIX = "res";
	public static final String HDOCS_SCHEMA_PREFIX = "hdocs";
	public static final String HDOCS_SCHEMA_XMLNS = "http://www.zalnoren.net/healthdocs";
	public static final String SESSION_ID_SETTING = "onlineSessionId";
	public static final String HISO = "HISO";
	public static final String HISO_SG_XMLNS = "http://www.hiso.govt.nz/10014.2/1.0/submissionGateway";
	public static final String ADURO = "ADURO";
	public static final String ADURO_SG_XMLNS = "http://www.aduroalliance.com/aduroforms/1.0/submissionGateway";
	public static final String SEND_WSDL_METHOD = "send";
	public static final String FOR_PREFIX = "for";
	public static final String ENCODING_LITERAL = "Literal";
	/**
	 * Matches the Encoding value that EndPointService.main writes into its sample message.
	 */
	public static final String ENCODING_BASE64 = "Base64";
	public static final String HLK6ONLINE_MSG_TYPE = "HLK6ONLINE";

	public static final String SOAP_ENCODING_XMLNS = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSI_XMLNS = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD_XMLNS = "http://www.w3.org/2001/XMLSchema";
	public static final String REMOTE_SERVER_FAULT_XMLNS = "http://www.zalnoren.net/hmsonline/rhapsody";
	/**
	 * Style codes passed to SOAPFaultFactory.createSOAPFault and
	 * ZalnorenOnlineMessage.toSoapEnvelope; EndPointService passes DOC_STYLE when it parses a
	 * message and when it writes the reply.
	 */
	public static final int DOC_STYLE = 1;
	public static final int RPC_STYLE = 2;
}
