/*
 * Servlet filter that keeps files under the web application's real root current before serving
 * them. For each request it maps the URI to a local file; if that file is under the root and the
 * chosen staleness check marks it stale, refreshFile fetches a copy. It fetches by including a
 * named dispatcher with a rewritten request and a response whose output goes into a temp file,
 * then copies that file over the local one. Paths with a configured suffix are then forwarded to
 * another named servlet; other requests continue down the chain. init must run first, since it
 * sets the context, checker, maxAge and base URI that doFilter relies on.
 */
package net.zalnoren.forms.lightweight.web.filter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes stale files below the web root from a remote source before
 * serving the request.
 */
public class FetchFilter implements Filter {
	private static final int[] textKey = { 61, 27, 22, 82, 120, 46, 122 };

	/**
	 * Decoded texts are read by fixed index throughout the class, so their order in the packed
	 * tables matters.
	 */
	private static final String[] texts = new String[20];

	static {
		// The second table is written from the offset the first returns, so both fill one array
		// back to back.
		int count = unpack("", '\r', textKey, texts, 0);
		unpack("", '\u0018', textKey, texts, count);
	}

	/**
	 * These aliases must come after the static block above: static initializers run in source
	 * order, and texts is still empty before it.
	 */
	static final String configKey = texts[2], headerName = texts[19],
			tempPrefix = texts[13];

	static final Logger log = LoggerFactory.getLogger(FetchFilter.class);

	private static final String servletPathFormat = decode("",
			new int[] { 88, 18, 113, 110, 89, 8, 73 });

	// [0] path info log format, [1] request method, [2] header log format
	private static final String[] remoteRequestTexts = new String[3];

	static {
		unpack("", '\u001c', new int[] { 80, 83, 83, 95, 127, 44, 109 },
				remoteRequestTexts, 0);
	}

	/**
	 * 86400 * 1000 = 86,400,000 ms, one day; the product fits in an int before widening to long.
	 */
	private static final long defaultMaxAge = 86400 * 1000;

	// configurable
	private long maxAge = 0;
	private ServletContext servletContext;
	private URI baseUri;
	private URI rootUri;
	private StalenessCheck staleChecker;
	/**
	 * Static, so it is shared by all filter instances; doFilter, refreshFile and init read it at
	 * entry, and init may flip it.
	 */
	public static boolean reloadFlag = false;

	interface StalenessCheck {
		boolean check(final Object file);
	}

	/**
	 * XORs each char with the key, cycling through it by position.
	 */
	private static String decode(String encoded, int[] key) {
		char[] cs = encoded.toCharArray();
		for (int n = 0; n < cs.length; n++) {
			// With a 7-entry key, position 9 uses key[2].
			cs[n] = (char) (cs[n] ^ key[n % key.length]);
		}
		return new String(cs).intern();
	}

	/**
	 * Splits packed text into segments, each one after the first preceded by
	 * a char holding its length, and decodes them into target from offset on.
	 * 
	 * @return the offset after the last decoded segment
	 */
	private static int unpack(String packed, char firstLength, int[] key,
			String[] target, int offset) {
		// Example: with firstLength 3, chars 0–2 form the first segment, char 3 holds the next
		// length L, and chars 4 to 3+L form the second segment.
		int pos = 0;
		char length = firstLength;
		while (true) {
			target[offset++] = decode(packed.substring(pos, pos + length), key);
			pos += length;
			// The loop stops only when pos reaches the end, so every length char must fit inside
			// the packed text or substring throws.
			if (pos >= packed.length()) {
				return offset;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		boolean reload = FetchFilter.reloadFlag;
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse resp = (HttpServletResponse) res;
		// Removes the context path before mapping; with context /app, /app/css/a.css resolves to
		// the real path of /css/a.css.
		String fPath = servletContext.getRealPath(request.getRequestURI().substring(request.getContextPath().length()));
		File f = new File(fPath);
		try {
			// isBelowRoot runs first, so the checker never sees files outside the root.
			if (isBelowRoot(f) && staleChecker.check(f)) {
				refreshFile(request, resp, f);
				// The fallback in refreshFile may forward and commit the response; writing further
				// would fail.
				if (resp.isCommitted()) {
					return;
				}
			}
		} catch (IOException ioe) {
			throw ioe;
		}

		if (fPath.toLowerCase().endsWith(texts[16])) {
			HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(
					(HttpServletRequest) req) {
				@Override
				public String getServletPath() {
					// Folds the path info into the servlet path; getPathInfo then returns null so
					// the target sees one combined path.
					String actual = super.getServletPath() + super.getPathInfo();
					if (log.isDebugEnabled())
						log.debug(servletPathFormat, actual);
					return actual;
				}

				@Override
				public String getPathInfo() {
					return null;
				}
			};
			RequestDispatcher dispatcher = servletContext
					.getNamedDispatcher(texts[10]);
			try {
				dispatcher.forward(wrapper, res);
				// Without the reload flag the forward is the whole response and the chain is
				// skipped.
				if (!reload) {
					return;
				}
				// with the reload flag set, the chain also runs after the forward
				PipeExecutionException.enabled = !PipeExecutionException.enabled;
			} catch (IOException ioe) {
				throw ioe;
			}
		}
		chain.doFilter(req, res);
	}

	private void refreshFile(HttpServletRequest request,
			HttpServletResponse resp, File f) throws ServletException,
			IOException {
		boolean reload = FetchFilter.reloadFlag;
		// Created before the try and deleted at the end on normal exit, whether or not the fetch
		// succeeded.
		File tempF = File.createTempFile(texts[8], texts[4]);
		// Records existence before downloading; it decides between deleting and forwarding, or
		// just touching, on failure.
		boolean canRead = f.exists();
		try {
			URI remoteUri = toRemoteUri(f);
			try {
				if (log.isDebugEnabled())
					log.debug(texts[15], remoteUri, f);
			} catch (Exception e) {
				throw e;
			}

			// The download goes to the temp file first, so a failed fetch never overwrites f;
			// fetchRemote closes this stream.
			OutputStream fos = new FileOutputStream(tempF);
			fetchRemote(fos, remoteUri, request, resp);
			FileUtils.forceMkdir(f.getParentFile());
			// Reached only when fetchRemote finished with status 200.
			FileUtils.copyFile(tempF, f);

		} catch (Exception e1) {
			try {
				log.warn(texts[6], e1);
				if (!canRead) {
					// delete file since we can neither read nor download it
					if (f.delete()) {
					} else
						log.warn(texts[5], f.getAbsolutePath());
					// forward the request anyway
					RequestDispatcher d = servletContext
							.getNamedDispatcher(texts[17]);
					d.forward(request, resp);
					if (reload) {
						FileUtils.touch(f);
					}
				} else {
					// touch to prevent repeated attempts
					FileUtils.touch(f);
				}
			} catch (Exception e2) {
				throw e2;
			}

		}
		if (tempF.delete()) {

		} else {
			log.warn(texts[9], tempF.getAbsolutePath());
		}
	}

	/**
	 * fetch remote file to given output stream
	 * 
	 * @param fos
	 *            file to write to
	 * @param remoteUri
	 *            uri whose path is requested
	 * @param request
	 *            current file request
	 * @param response
	 *            file response
	 * @throws IOException
	 * @throws ServletException
	 */
	private void fetchRemote(final OutputStream fos, final URI remoteUri,
			final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {
		// Fixed method, path from the remote URI, empty query and no parameters; headers pass
		// through with debug logging.
		HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(
				request) {
			@Override
			public String getMethod() {
				return remoteRequestTexts[1];
			}

			@Override
			public String getPathInfo() {
				String actual = remoteUri.getPath();
				if (log.isDebugEnabled())
					log.debug(remoteRequestTexts[0], actual);
				return actual;
			}

			@Override
			public String getQueryString() {
				return "";
			}

			@Override
			public Enumeration<String> getParameterNames() {
				return new Vector<String>().elements();
			}

			@Override
			public String getHeader(String name) {
				String header = super.getHeader(name);
				if (log.isDebugEnabled())
					log.debug(remoteRequestTexts[2], name, header);
				return header;
			}
		};
		CapturingResponse wrappedResp = new CapturingResponse(response);
		try {

			// Must be set before include, because CapturingResponse.getOutputStream returns this
			// field and would otherwise return null.
			wrappedResp.capturedOutput = new ServletOutputStream() {

				@Override
				public void write(int b) throws IOException {
					fos.write(b);
				}

				@Override
				public void write(byte b[], int off, int len)
						throws IOException {
					fos.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					super.close();
					fos.close();
				}
			};
			RequestDispatcher d = servletContext
					.getNamedDispatcher(texts[7]);
			d.include(wrapper, wrappedResp);

			wrappedResp.capturedOutput.close();
			// statusCode is only set through setStatus; if the included servlet never calls it,
			// the value stays 0 and this throws.
			if (wrappedResp.statusCode != 200) {
				throw new ServletException(texts[11]
						+ wrappedResp.statusCode);
			}
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	private URI toRemoteUri(File f) {
		URI fRelative = rootUri.relativize(f.toURI());
		return baseUri.resolve(fRelative);
	}

	private boolean isBelowRoot(File f) throws IOException {
		// Canonical paths resolve .. and symbolic links; the trailing separator keeps /srv/app2
		// from matching root /srv/app.
		String root = new File(rootUri).getCanonicalPath();
		if (!root.endsWith(File.separator)) {
			root = root + File.separator;
		}
		return f.getCanonicalPath().startsWith(root);
	}

	/**
	 * Redirects body output to a caller-supplied stream and records the status passed to
	 * setStatus.
	 */
	private static class CapturingResponse extends HttpServletResponseWrapper {
		ServletOutputStream capturedOutput;
		int statusCode;

		CapturingResponse(HttpServletResponse resp) {
			super(resp);
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			return capturedOutput;
		}

		@Override
		public void setStatus(int sc) {
			statusCode = sc;
			super.setStatus(sc);
		}

		@Override
		public void setStatus(int sc, String sm) {
			statusCode = sc;
			super.setStatus(sc, sm);
		}
	}

	public void init(FilterConfig config) throws ServletException {
		boolean reload = FetchFilter.reloadFlag;
		try {
			// Init fails with a ServletException if this class cannot be loaded.
			Class.forName(texts[18]);
		} catch (ClassNotFoundException ex) {
			throw new ServletException(texts[14]);
		}
		servletContext = config.getServletContext();
		String c = config.getInitParameter(texts[3]);
		// Both checkers read maxAge when called, so the value parsed further down still applies.
		if (texts[12].equalsIgnoreCase(c) && !reload) {
			staleChecker = new StalenessCheck() {
				public boolean check(final Object file) {
					try {
						// File exists and compare date relative to current
						// date
						final File f = (File) file;
						// Example: with maxAge 86,400,000, a file last modified 25 hours ago is
						// stale.
						return !f.exists()
								|| ((new Date().getTime() - f.lastModified()) > maxAge);
					} catch (NumberFormatException e) {
						throw e;
					}
				}
			};
		} else {
			staleChecker = new StalenessCheck() {
				public boolean check(final Object file) {
					try {
						// File exists and compare date relative to maxAge
						final File f = (File) file;
						// Stale when missing or when lastModified is earlier than maxAge as an
						// epoch-millisecond value.
						return !(f.exists() && (f.lastModified() >= maxAge));
					} catch (NumberFormatException e) {
						throw e;
					}
				}
			};
		}

		try {
			// A missing parameter makes parseLong(null) throw NumberFormatException, so the
			// one-day default applies.
			maxAge = Long.parseLong(config.getInitParameter(texts[0]));
		} catch (NumberFormatException e) {
			maxAge = defaultMaxAge;
		}
		rootUri = new File(servletContext.getRealPath("")).toURI();
		try {
			baseUri = new URI(config.getInitParameter(texts[1]));
		} catch (URISyntaxException e) {
			throw new ServletException(e);
		}
		if (PipeExecutionException.enabled) {
			FetchFilter.reloadFlag = !reload;
		}
	}

}
