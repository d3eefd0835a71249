package net.zalnoren.forms.lightweight.component.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.zalnoren.forms.lightweight.HttpServletRequestContent;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.Session;
import net.zalnoren.forms.lightweight.SessionManager;
import net.zalnoren.forms.lightweight.component.AuthenticationComponent;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

import com.ixtero.forms.engine.content.DefaultContent;

/**
 * Puts an HTTP request into a message: the request path, URL, query string, content type, headers
 * and parameters go into the context, the Forms Director session id comes from its cookie (or
 * parameter). Form and multipart bodies stay in the request for the components that read them;
 * other bodies are read. The answer's status, headers and content make the HTTP response; answers
 * to the paths for the session key set the session cookie.
 */
public class StandardHttpMarshaler implements HttpMarshaler {

	public static final String REQUEST_PATH = "requestPath";
	public static final String REQUEST_URL = "requestUrl";
	public static final String QUERY_STRING = "queryString";
	public static final String CONTENT_TYPE = "contentType";
	public static final String REQUEST_HEADERS = "requestHeaders";
	public static final String PARAMETERS = "parameters";
	public static final String RESPONSE_CODE = "responseCode";
	public static final String RESPONSE_HEADERS = "responseHeaders";

	private SessionManager sessionManager;
	private Collection pathsForPopulateSessionKey;

	public void toQuantumMessage(QuantumMessage message, HttpServletRequest request) throws IOException, ServletException {
		Map context = message.getContext();
		String path = request.getPathInfo();
		context.put(REQUEST_PATH, path == null ? "/" : path);
		context.put(REQUEST_URL, request.getRequestURL().toString());
		if (request.getQueryString() != null) {
			context.put(QUERY_STRING, request.getQueryString());
		}
		String contentType = request.getContentType() == null ? "" : request.getContentType();
		context.put(CONTENT_TYPE, contentType);
		MultiValuedMap headers = new ArrayListValuedHashMap();
		for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			for (Enumeration values = request.getHeaders(name); values.hasMoreElements();) {
				headers.put(name, values.nextElement());
			}
		}
		context.put(REQUEST_HEADERS, headers);
		String lowerType = contentType.toLowerCase();
		boolean formBody = lowerType.startsWith("multipart/form-data") || lowerType.startsWith("application/x-www-form-urlencoded");
		// the container reads form bodies for the parameters, multipart bodies stay unread
		Map parameters = new HashMap();
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			String value = request.getParameter(name);
			parameters.put(name, value);
			if (!context.containsKey(name) && !RESPONSE_CODE.equals(name) && !RESPONSE_HEADERS.equals(name)
			        && !AuthenticationComponent.SESSION.equals(name)) {
				context.put(name, value);
			}
		}
		context.put(PARAMETERS, parameters);
		Cookie[] cookies = request.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if (AuthenticationComponent.SESSION_ID.equals(cookies[i].getName())) {
				context.put(AuthenticationComponent.SESSION_ID, cookies[i].getValue());
			}
		}
		if (formBody || request.getContentLength() <= 0 && request.getHeader("Transfer-Encoding") == null) {
			message.setContent(new HttpServletRequestContent(request));
		} else {
			InputStream in = request.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			message.setContent(new DefaultContent(body.toByteArray()));
		}
	}

	public void toHttpResponse(QuantumMessage message, HttpServletRequest request, HttpServletResponse response) throws IOException,
	        ServletException {
		Map context = message.getContext();
		String code = (String) context.get(RESPONSE_CODE);
		response.setStatus(code == null ? HttpServletResponse.SC_OK : Integer.parseInt(code));
		MultiValuedMap headers = (MultiValuedMap) context.get(RESPONSE_HEADERS);
		if (headers != null) {
			for (Iterator it = headers.entries().iterator(); it.hasNext();) {
				Map.Entry header = (Map.Entry) it.next();
				String name = (String) header.getKey();
				if (!"Content-Length".equalsIgnoreCase(name) && !"Transfer-Encoding".equalsIgnoreCase(name)
				        && !"Connection".equalsIgnoreCase(name) && !"Set-Cookie".equalsIgnoreCase(name)) {
					response.addHeader(name, (String) header.getValue());
				}
			}
		}
		Session session = (Session) context.get(AuthenticationComponent.SESSION);
		String path = (String) context.get(REQUEST_PATH);
		if (session != null && path != null && pathsForPopulateSessionKey != null) {
			for (Iterator it = pathsForPopulateSessionKey.iterator(); it.hasNext();) {
				if (path.startsWith((String) it.next())) {
					Cookie cookie = new Cookie(AuthenticationComponent.SESSION_ID, session.getId());
					cookie.setPath("/");
					response.addCookie(cookie);
					break;
				}
			}
		}
		if (message.getContent() != null) {
			message.getContent().writeToStream(response.getOutputStream());
		}
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public Collection getPathsForPopulateSessionKey() {
		return pathsForPopulateSessionKey;
	}

	public void setPathsForPopulateSessionKey(Collection pathsForPopulateSessionKey) {
		this.pathsForPopulateSessionKey = pathsForPopulateSessionKey;
	}
}
