package net.zalnoren.forms.lightweight;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import com.ixtero.forms.api.Content;

/**
 * The content of an HTTP request left unread in the request (a file upload), for the component
 * that parses it.
 */
public class HttpServletRequestContent implements Content {

	private final HttpServletRequest httpReq;

	public HttpServletRequestContent(HttpServletRequest httpReq) {
		this.httpReq = httpReq;
	}

	public HttpServletRequest getHttpReq() {
		return httpReq;
	}

	public InputStream getStream() throws IOException {
		return httpReq.getInputStream();
	}

	public void writeToStream(OutputStream ostream) throws IOException {
		InputStream in = getStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			ostream.write(buffer, 0, n);
		}
	}
}
