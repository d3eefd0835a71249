/*
 * Shared string constants for HTTP requests: header names and values, HTTP method names, the
 * context names of four servers, and the path segments for the registration, security, messaging
 * and transformation services. Every field is public static final and nothing is computed. The
 * class holds no state, so callers refer to these fields instead of repeating the literals.
 */
package net.zalnoren.smd.hlkapi.common;

public class CommonServiceConstant {
	// header fields used in the client requests
	public static final String HEADER_CLIENT_ACCEPT = "Accept";
	public static final String HEADER_CLIENT_ACCEPT_ENCODING = "Accept-Encoding";
	// entity header fields
	public static final String HEADER_ENTITY_CONTENTTYPE = "Content-Type";
	public static final String HEADER_ENTITY_CONTENT_ENCODING = "Content-Encoding";

	/**
	 * GZIP is the token for the two encoding headers above, and APPLICATION_JSON is a media type
	 * for the Accept and Content-Type headers.
	 */
	public static final String GZIP = "gzip";
	public static final String APPLICATION_JSON = "application/json";

	/**
	 * HTTP method names are case-sensitive, so these must stay upper case.
	 */
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_GET = "GET";

	/*
	 * server contexts
	 */
	public static final String CONTEXT_SMD_SECURITYSERVER = "smdsec";
	public static final String CONTEXT_SMD_MESSAGINGSERVER = "smdmsg";
	public static final String CONTEXT_SMD_REGISTRATIONSERVER = "smdreg";
	public static final String CONTEXT_SMD_TRANSFORMATIONSERVER = "smdtrm";

	// registration service url parts
	public static final String CONTEXT_REGISTRATION_CERTREGISTER = "certregister";
	public static final String CONTEXT_REGISTRATION_CERTDEREGISTRATION = "certderegister";

	public static final String CONTEXT_REGISTRATION_ELSREGISTER = "elsregister";
	public static final String CONTEXT_REGISTRATION_ELSDEREGISTRATION = "elsderegister";

	/**
	 * The value hpiocheck is not a form of the constant's name, so code must use the constant
	 * rather than guess the literal.
	 */
	public static final String CONTEXT_REGISTRATION_ISCERTREGISTRATION = "hpiocheck";

	// security service url parts
	public static final String CONTEXT_SECURITY_CREDENTIALCHECK = "credentialcheck";
	/**
	 * Like the other renamed segments here, tokenclear and msgtrsend do not echo their constant
	 * names.
	 */
	public static final String CONTEXT_SECURITY_TOKENREMOVAL = "tokenclear";
	public static final String CONTEXT_SECURITY_AUTHORISATION = "authorise";
	public static final String CONTEXT_SECURITY_TOKENVALIDATE = "tokenvalidate";

	// messaging url parts
	public static final String CONTEXT_MESSAGING_OPEN = "msgopen";
	public static final String CONTEXT_MESSAGING_SENDRESPONSE = "msgtrsend";
	public static final String CONTEXT_MESSAGING_SENDMESSAGE = "msgsend";
	public static final String CONTEXT_MESSAGING_MSGCOUNT = "msgcount";
	public static final String CONTEXT_MESSAGING_GETMESSAGE = "msgget";
	public static final String CONTEXT_MESSAGING_REMOVEMESSAGE = "msgremove";
	public static final String CONTEXT_MESSAGING_CLOSE = "msgclose";

	// transformation url parts
	public static final String CONTEXT_TRANSFORMATION_VALIDATE = "validate";
	public static final String CONTEXT_TRANSFORMATION_TRANSFORM = "transform";

	/**
	 * process belongs to the transformation segments even though it is set apart from validate and
	 * transform.
	 */
	public static final String CONTEXT_TRANSFORMATION_PROCESS = "process";

}
