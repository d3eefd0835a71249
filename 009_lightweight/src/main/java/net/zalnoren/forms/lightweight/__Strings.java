package net.zalnoren.forms.lightweight;

/**
 * The string table of {@link InterfaceSelector}: context keys, request parameters, paths and
 * interface types.
 */
class __Strings {

	static String[] __get() {
		return new String[] {
			"/FormSession/start", "Unknown submission type ", "generic", "lab",
			"aduroSession", "The request names no submission type; reading the SOAP operation", "requestHeaders", "pmsSessionId",
			"/SubmissionGateway", "aduro", "Cannot read the SOAP request", "/SubmissionGateway",
			"medtech", "Missing submission type: ", "aduro", "requestUrl",
			"MT", "sessionKey", "send", "No submission type",
			"pms", "pmsUser", "requestPath", "sessionId",
			"hiso", "requestHeaders", "hiso", "generic",
			"/SubmissionGatewayRPC", "urn:#send", "type", " in the request",
			"submissionType", "user", "aduro", "interfaceType",
			"hiso", "LAB", "/SubmissionGatewayRPC", "interfaceType",
			"aduro", "hisoSessionKey", "medtech", "lab",
			"MT", "requestPath", "generic", "interfaceType",
			"SOAPAction", "formSessionKey", "urn:#send", "password",
			"callback", "hiso",
		};
	}
}
