/*
 * Holds the namespace URIs and the prefix that the transformers use to find Submission Gateway
 * elements by namespace and local name.
 */
package nz.co.zalnoren.hlinkForms.sg;

/**
 * A list of constants for Submission Gateway web service.
 *
 */
public interface SubmissionGatewayConstants {
	
	public static final String SG_V1_SCHEMA_XMLNS = "urn:submissionGateway";
	public static final String SG_V1_WSDL_XMLNS = "urn:submissionGateway/wsdl";
	public static final String SG_SCHEMA_XMLNS_PREFIX = "sg";
	/**
	 * SGErrorResponseAuditTransformer looks for Fault elements in this namespace to detect SOAP
	 * faults.
	 */
	public static final String SOAP_NAMESPACE_URI = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String SG_HISO_SCHEMA_XMLNS = "http://www.hiso.govt.nz/10014.2/1.0/submissionGateway";
	public static final String SG_ADURO_SCHEMA_XMLNS = "http://www.aduroalliance.com/aduroforms/1.0/submissionGateway";
}
