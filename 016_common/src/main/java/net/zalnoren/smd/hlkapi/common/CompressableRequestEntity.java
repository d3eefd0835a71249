/*
 * Wraps an in-memory byte buffer as a Commons HttpClient request body and can gzip it while it is
 * written. The constructor fixes the mode. When compressing, the length becomes
 * CONTENT_LENGTH_AUTO because the compressed size is unknown beforehand; otherwise the caller's
 * length is kept. writeRequest then sends the buffer to the gzip writer or the plain writer.
 */
package net.zalnoren.smd.hlkapi.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * RequestEntity wrapper for auto compression of request content.
 */
public class CompressableRequestEntity implements RequestEntity {

	private ByteArrayOutputStream content;

	public static final int CONTENT_LENGTH_AUTO = -2;

	private String contentType;

	private long contentLength;

	private boolean compress;

	/**
	 * Null content throws IllegalArgumentException, but contentType may be null. When compress is
	 * true, the contentLength argument is ignored.
	 */
	public CompressableRequestEntity(ByteArrayOutputStream content,
			long contentLength, String contentType, boolean compress) {

		if (content == null) {
			throw new IllegalArgumentException("The content cannot be null");
		} else {
			this.content = content;
		}
		if (compress) {
			this.contentLength = CONTENT_LENGTH_AUTO;
		} else {
			this.contentLength = contentLength;
		}
		this.contentType = contentType;
		this.compress = compress;

	}

	/**
	 * @see RequestEntity#getContentType()
	 */
	public String getContentType() {
		return this.contentType;
	}

	/**
	 * @see RequestEntity#isRepeatable()
	 */
	public boolean isRepeatable() {
		// Always false, so the body is reported as writable only once.
		return false;
	}

	private void writeCompressableRequest(OutputStream out) throws IOException {

		GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);

		try {
			content.writeTo(gzipOutputStream);
		} finally {
			// writes the remaining compressed data without closing the underlying stream
			gzipOutputStream.finish();
		}

	}

	private void writeNormalRequest(OutputStream out) throws IOException {
		try {			
			content.writeTo(out);
		} finally {	
			// The plain path flushes out even when the write throws. The gzip path relies on
			// finish() instead.
			out.flush();
		}
	}

	/**
	 * @see RequestEntity#getContentLength()
	 */
	public long getContentLength() {
		return contentLength;
	}

	public boolean isCompress() {
		return compress;
	}

	/**
	 * @see RequestEntity#writeRequest(OutputStream)
	 */
	public void writeRequest(OutputStream out) throws IOException {
		if (compress) {
			writeCompressableRequest(out);
		} else {
			writeNormalRequest(out);
		}
	}
}
