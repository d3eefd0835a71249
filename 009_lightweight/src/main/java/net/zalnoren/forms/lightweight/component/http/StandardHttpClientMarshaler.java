package net.zalnoren.forms.lightweight.component.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.zalnoren.forms.lightweight.HttpServletRequestContent;
import net.zalnoren.forms.lightweight.QuantumMessage;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.PostMethod;

import com.ixtero.forms.engine.content.DefaultContent;

/**
 * Sends a message to a back end as its HTTP request (headers, query string, body or form
 * parameters) and turns the back end's answer into a message (status, headers, body).
 */
public class StandardHttpClientMarshaler implements HttpClientMarshaler {

	public void fromQuantumMessage(QuantumMessage message, HttpMethod method) throws IOException {
		Map context = message.getContext();
		MultiValuedMap headers = (MultiValuedMap) context.get(StandardHttpMarshaler.REQUEST_HEADERS);
		if (headers != null) {
			for (Iterator it = headers.entries().iterator(); it.hasNext();) {
				Map.Entry header = (Map.Entry) it.next();
				String name = (String) header.getKey();
				if ("content-type".equalsIgnoreCase(name) || "soapaction".equalsIgnoreCase(name) || "accept".equalsIgnoreCase(name)
				        || "accept-language".equalsIgnoreCase(name) || "user-agent".equalsIgnoreCase(name)) {
					method.addRequestHeader(name, (String) header.getValue());
				}
			}
		}
		String queryString = (String) context.get(StandardHttpMarshaler.QUERY_STRING);
		if (method.getQueryString() == null && queryString != null) {
			method.setQueryString(queryString);
		}
		if (!(method instanceof EntityEnclosingMethod) || message.getContent() == null) {
			return;
		}
		if (message.getContent() instanceof HttpServletRequestContent && method instanceof PostMethod) {
			HttpServletRequest request = ((HttpServletRequestContent) message.getContent()).getHttpReq();
			String contentType = request.getContentType();
			if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				Map parameters = (Map) context.get(StandardHttpMarshaler.PARAMETERS);
				for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
					Map.Entry parameter = (Map.Entry) it.next();
					((PostMethod) method).addParameter((String) parameter.getKey(), (String) parameter.getValue());
				}
				return;
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		message.getContent().writeToStream(body);
		Header type = method.getRequestHeader("Content-Type");
		((EntityEnclosingMethod) method).setRequestEntity(new ByteArrayRequestEntity(body.toByteArray(), type == null ? null : type.getValue()));
	}

	public void toQuantumMessage(QuantumMessage message, HttpMethod method) throws IOException {
		Map context = message.getContext();
		context.put(StandardHttpMarshaler.RESPONSE_CODE, String.valueOf(method.getStatusCode()));
		context.put("responseMessage", method.getStatusText());
		MultiValuedMap headers = new ArrayListValuedHashMap();
		Header[] responseHeaders = method.getResponseHeaders();
		for (int i = 0; i < responseHeaders.length; i++) {
			headers.put(responseHeaders[i].getName(), responseHeaders[i].getValue());
		}
		context.put(StandardHttpMarshaler.RESPONSE_HEADERS, headers);
		byte[] body = method.getResponseBody();
		message.setContent(new DefaultContent(body == null ? new byte[0] : body));
	}
}
