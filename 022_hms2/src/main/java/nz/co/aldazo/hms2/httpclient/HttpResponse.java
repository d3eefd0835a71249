package nz.co.aldazo.hms2.httpclient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The answer of an HTTP request: status code, content type and body.
 */
public class HttpResponse {

	private final int statusCode;

	private final String contentType;

	private final byte[] content;

	private final String charset;

	public HttpResponse(int statusCode, String contentType, String content) {
		this(statusCode, contentType, content == null ? null : content.getBytes(), null);
	}

	HttpResponse(int statusCode, String contentType, byte[] content, String charset) {
		this.statusCode = statusCode;
		this.contentType = contentType;
		this.content = content;
		this.charset = charset;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getContentType() {
		return contentType;
	}

	public String getContent() {
		if (content == null) {
			return null;
		}
		try {
			return charset == null ? new String(content) : new String(content, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(content);
		}
	}

	public InputStream getContentStream() {
		return content == null ? null : new ByteArrayInputStream(content);
	}
}
