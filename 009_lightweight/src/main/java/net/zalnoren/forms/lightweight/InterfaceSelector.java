/*
 * Chooses an interface-type label for an incoming request and records it under one key in both the
 * request context map and the session. populateInterfaceType first resolves any existing type from
 * the context, then the session, and otherwise stores a default. Only when that type equals one
 * particular value does it inspect the request. For one URL it tests groups of form parameters in
 * a fixed priority order; for other URLs it scans the raw query string. Both paths fall back to
 * matching the SOAP action through findType. The getSubmissionType overloads read a submission
 * type from the context or headers, then map it with the URL and path to a label, throwing
 * TransportException when it is blank or not accepted.
 */
package net.zalnoren.forms.lightweight;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.component.TransportException;
import net.zalnoren.forms.lightweight.core.ErrorLogData;
import net.zalnoren.forms.lightweight.log.SessionLogger;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InterfaceSelector {
	private static Log log = LogFactory.getLog(InterfaceSelector.class);
	/**
	 * Every label, context key and parameter name below is taken from this shared table by index,
	 * so the index used decides the behaviour.
	 */
	private static final String[] stringTable=__Strings.__get();
	private static final String defaultType = stringTable[2];
	private static final String soapType = stringTable[29];
	/** http parameter names */
	private String[] primaryParamNames = new String[] {stringTable[33],
			stringTable[21], stringTable[52]};
	/**
	 * These names are tested before primaryParamNames, so a request carrying all of both sets is
	 * classified by this set.
	 */
	private String[] secondaryParamNames = new String[] {stringTable[23],
			stringTable[51], stringTable[7]};
	/**
	 * Reads the action from a plain context key first, then from the header map under the same
	 * name, then under its lowercase form, so a lowercase header is still found.
	 */
	public String getTypeByHttpSoapAction(Map context) {
		String action = (String) context.get(stringTable[48]);
		if (StringUtils.isBlank(action)) {
			MultiValuedMap headers = (MultiValuedMap) context.get(stringTable[25]);
			action = QuantumMessageUtils.getHeaderLastValue(headers, stringTable[48]);
			if (StringUtils.isBlank(action)) {
				action = QuantumMessageUtils.getHeaderLastValue(headers, stringTable[48].toLowerCase());
			}
		}
		return InterfaceSelector.findType(action);
	}

	/**
	 * Markers are checked in a fixed order, so an action containing several markers takes the
	 * earliest branch. Blank and unmatched actions get the same default label, so the result is
	 * never null.
	 */
	public static String findType(String action) {
		String value=null;
		if (StringUtils.isBlank(action)) {
			value = stringTable[46];
		} else if (action.contains(stringTable[9])) {
			value = stringTable[14];
		} else if (action.contains(stringTable[12])) {
			value = stringTable[42];
		} else if (action.contains(stringTable[53])) {
			value = stringTable[36];
		} else {
			value = stringTable[46];
		}
		return value;
	}

	public String getSubmissionType(Map context) 
			throws TransportException {
		String type = readSubmissionType(context);
		return determineType(context, type);
	}

	/**
	 * A type is accepted only when it contains one marker; the URL and path pair then selects a
	 * label, and any other pair gets the default.
	 */
	private String determineType(Map context, String type)
			throws TransportException {
		if (StringUtils.isBlank(type)) {
			throw new TransportException(stringTable[19]);
		}
		String value = null;
		String url = (String) context.get(stringTable[47]);
		String path = (String) context.get(stringTable[22]);
		if (type.contains(stringTable[50])) {
			if (stringTable[26].equals(url) 
					&& (stringTable[11].equals(path) || stringTable[28].equals(path))) {
				value = stringTable[36];
			} else if (stringTable[40].equals(url) 
					&& (stringTable[8].equals(path) || stringTable[38].equals(path))) {
				value = stringTable[14];
			} else {
				value = stringTable[46];
			}
		} else {
			// A non-blank type that lacks the marker is rejected, with the type quoted in the
			// message.
			throw new TransportException(stringTable[1] + type
				+ stringTable[31]);
		}
		return value;
	}

	/**
	 * Uses the same lookup order as getTypeByHttpSoapAction but reads different context keys; the
	 * result may be null or blank.
	 */
	private String readSubmissionType(Map context) throws TransportException {
		String type = (String) context.get(stringTable[32]);
		if (StringUtils.isBlank(type)) {
			MultiValuedMap headers = (MultiValuedMap) context.get(stringTable[6]);
			type = QuantumMessageUtils.getHeaderLastValue(headers, stringTable[48]);
			if (StringUtils.isBlank(type)) {
				type = QuantumMessageUtils.getHeaderLastValue(headers, stringTable[48].toLowerCase());
			}
		}
		return type;
	}

	/**
	 * Unlike the one-argument overload, a missing type is logged and then recovered from the SOAP
	 * body. If the operation name does not end with the expected suffix, the type stays blank and
	 * determineType throws.
	 */
	public String getSubmissionType(Map context, SOAPMessage message, SessionLogger sessionLogger) 
			throws TransportException {
		String type = readSubmissionType(context);
		if (StringUtils.isBlank(type)) {
			final String errorMessage = stringTable[5];
			log.error(errorMessage);
			logMissingType(context, errorMessage, sessionLogger);
			SoapRequestMessageReader reader = new SoapRequestMessageReader();
			try {
				String op = reader.findOperationNameFromSoapBody(message);
				if (op.endsWith(stringTable[18])) {
					type = soapType;
				}
			} catch (SOAPException ex) {
				// SOAP parsing failures are wrapped, so callers only have to handle
				// TransportException.
				throw new TransportException(stringTable[10], ex);
			}
		}
		return determineType(context, type);
	}

	/**
	 * Does nothing without a session logger; the request URL is copied from the context only when
	 * the error data lacks one.
	 */
	private void logMissingType(Map context, String errorMsg, SessionLogger sessionLogger) {
		if (sessionLogger != null) {
			ErrorLogData logData = QuantumMessageUtils.getErrorLogData(stringTable[13] + errorMsg,
					context);
			if (StringUtils.isBlank(logData.getRequestUrl())) {
				logData.setRequestUrl((String) context
					.get(stringTable[15]));
			}
			sessionLogger.logError(logData);
		}
	}

	public void populateInterfaceType(Map context, Session session,
			HttpServletRequest request) {
		String type = resolveSessionType(context, session);
		// Any other resolved type leaves both the context and the session unchanged.
		if (type.equals(stringTable[20])) {
			String url = (String) context.get(stringTable[45]);
			if (stringTable[0].equals(url)) {
				// Parameter groups are tried in priority order and the first complete match wins;
				// a request matching none falls back to the SOAP action.
				if (hasAllParameters(request, secondaryParamNames)) {
					storeInterfaceType(context, session, stringTable[34]);
				} else if (hasAllParameters(request, primaryParamNames)) {
					String lab = request.getParameter(stringTable[3]);
					if (stringTable[37].equals(lab) || stringTable[43].equals(lab)) {
						storeInterfaceType(context, session, stringTable[24]);
					} else {
						storeInterfaceType(context, session, stringTable[27]);
					}
				} else if (hasAllParameters(request, new String[] {stringTable[17]})) {
					storeInterfaceType(context, session, stringTable[46]);
				} else if (hasAllParameters(request, new String[] {stringTable[41]})) {
					storeInterfaceType(context, session, stringTable[36]);
				} else if (hasAllParameters(request, new String[] {stringTable[4]})) {
					String type1 = request.getParameter(stringTable[30]);
					if (stringTable[44].equals(type1)
						|| stringTable[16].equals(type1)) {
						storeInterfaceType(context, session, stringTable[42]);
					} else {
						storeInterfaceType(context, session, stringTable[14]);
					}
				} else {
					storeInterfaceType(context, session, getTypeByHttpSoapAction(context));
				}
				// Returning here keeps the query-string checks below from running for this URL.
				return;
			}

			String query = request.getQueryString();
			String value = getQueryParameter(query,
					stringTable[49]);
			if (StringUtils.isNotBlank(value)) {
				storeInterfaceType(context, session, stringTable[46]);
				return;
			}
			value = getQueryParameter(query, stringTable[7]);
			if (StringUtils.isNotBlank(value)) {
				storeInterfaceType(context, session, stringTable[36]);
				return;
			}
			value = getQueryParameter(query, stringTable[52]);
			if (StringUtils.isNotBlank(value)) {
				storeInterfaceType(context, session, stringTable[14]);
				return;
			}
			storeInterfaceType(context, session, getTypeByHttpSoapAction(context));
		}
	}

	/**
	 * When neither the context nor the session holds a type, the default is stored in both, so
	 * later calls find it.
	 */
	private String resolveSessionType(Map context, Session session) {
		String type = (String) context.get(stringTable[35]);
		if (StringUtils.isBlank(type)) {
			type = (String) session.getAttribute(stringTable[39]);
			if (StringUtils.isBlank(type)) {
				type = stringTable[46];
				storeInterfaceType(context, session, type);
			}
		}
		return type;
	}

	private void storeInterfaceType(Map context, Session session,
			String interfaceType) {
		session.setAttribute(stringTable[39], interfaceType);
		context.put(stringTable[39], interfaceType);
	}

	/**
	 * Prepending "&" lets the first parameter match like the others and stops a name matching the
	 * tail of a longer name. For example, with "a=1&id=7&b=2" and name "id", start is 4, the
	 * substring is "id=7&b=2", end is 4, and the result is "7". Values are returned without URL
	 * decoding.
	 */
	private String getQueryParameter(String queryString, String name) {
		if (StringUtils.isNotBlank(queryString)) {
			int start = ("&" + queryString).indexOf("&" + name + "=");
			if (start != -1) {
				String value = queryString.substring(start);
				int end = value.indexOf('&');
				if (end == -1) {
					return value.substring(name.length() + 1);
				} else {
					return value.substring(name.length() + 1, end);
				}
			}
		}
		return null;
	}

	/**
	 * Returns true only if every name has a non-blank value; an empty name array yields true.
	 */
	private boolean hasAllParameters(HttpServletRequest request, String[] names) {
		boolean found = true;
		for (int i = 0; i < names.length; i++) {
			if (!StringUtils.isNotBlank(request.getParameter(names[i]))) {
				found = false;
			}
		}
		return found;
	}
}
