/*
 * Caches files and form text sent by an HTTP client in a server directory, and records each cached
 * item in a per-session map so later requests can list it, read it back or delete it. Every
 * request enters through send, and dispatch routes it by request parameter: "deleteFile" goes to
 * deleteFile, "fileList" goes to getFileList, and anything else goes to addFile. addFile and
 * deleteFile load an HTML template and fill its FILELIST, STATUS and ERRORS comment markers.
 * Validation problems collect in the instance errorMessages list, which dispatch clears first and
 * the response rendering reads last. The session listener methods and close delete the cached
 * files on disk.
 */
package net.zalnoren.forms.lightweight.component.http;

import com.ixtero.forms.engine.content.DefaultContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.zalnoren.common.lang.Base64;
import net.zalnoren.common.xml.DOMUtils;
import net.zalnoren.forms.lightweight.HttpServletRequestContent;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.Session;
import net.zalnoren.forms.lightweight.SessionEndedEvent;
import net.zalnoren.forms.lightweight.SessionListener;
import net.zalnoren.forms.lightweight.SessionManager;
import net.zalnoren.forms.lightweight.SessionStartedEvent;
import net.zalnoren.forms.lightweight.component.TransportComponent;
import net.zalnoren.forms.lightweight.component.TransportException;

import nz.co.aldazo.hms2.FileUtils;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The fileUpload component provides the means to allow the HTTP client to send files to the server
 * and be subsequently cached on the server's file system.
 * 
 * 
 * Processes file uploads. Files are always cached into the server's file system. After being
 * successfully cached, the component places the {@link UploadedFile}s on the session.
 * <p>
 * Cached files can also be listed back to the client or removed from the cache.
 * <p>
 * 
 * The maximum bytes allowed for upload and cache are set with {@link #setMaxTotalCacheSize} and 
 * {@link #setMaxFileSize}.
 */

public class FileUploadCacheComponent extends TransportComponent implements
		SessionListener {

	private static Log	log					= LogFactory
													.getLog(FileUploadCacheComponent.class);

	/**
	 * Max size (bytes) that will be stored in memory.
	 */
	public static final int		MAX_MEMORY_SIZE = 100000;
	/**
	 * Message texts, markup fragments and parameter names, filled in by the static initializer at
	 * the end of the class. Each use picks an entry by index, so reordering entries changes both
	 * the generated markup and how dispatch routes requests.
	 */
	private static final String[] strings;
	
	/**
	 * Session key under which the cached files are stored.
	 */
	public static final String SESSION_KEY_CACHED_FILES = "cachedFiles";
	/**
	 * Loaded by readResourceText through a class loader, so it must be on the classpath under this
	 * bare name.
	 */
	public static final String FILE_UPLOAD_RESPONSE_TEMPLATE = "fileUploadResponse.html";
	public static final String FORM_PARAMETER_NEXT_FORM_ACTION = "nextFormAction";
	/**
	 * Its value is a comma-separated list of other form parameter names whose values
	 * processFormContent stores as cached text files.
	 */
	public static final String FORM_PARAMETER_CACHE_THESE = "cacheThese";
	public static final String FORM_CACHE_THESE_SEPARATOR = ",";
	public static final String	ENCODING_BASE64			= "base64";

	/**
	 * These three patterns match HTML comment markers in the response template, ignoring case and
	 * inner whitespace, for example "<!-- STATUS -->".
	 */
	private static Pattern fileListPattern;
	private static Pattern statusPattern;
	private static Pattern errorsPattern;
	private static Pattern valueEscapePattern;
	/**
	 * Upper limit per uploaded file in bytes, checked by canAcceptFile. During multipart parsing,
	 * processFileUpload allows three times this value.
	 */
	private int	maxFileSize = 1300000;
	/**
	 * Upper limit for one cacheThese parameter value, checked by canAcceptContent against its
	 * character count.
	 */
	private int	maxContentSize = 2000000;
	/**
	 * Upper limit for the sum of all sizes cached in one session, checked by fitsCacheLimit.
	 */
	private long	maxTotalCacheSize = 10000000L;
	/**
	 * Cached display forms of the three limits. The setters refresh them, and the getters build
	 * them lazily from the defaults when no setter has run.
	 */
	private String					maxFileSizeString;
	private String					maxContentSizeString;
	private String					maxTotalCacheSizeString;
	/**
	 * Resolved lazily by getUploadDirectory, so the directory is only created when first needed.
	 */
	private File uploadDirectory;
	private String uploadDirectoryPath;
	/**
	 * Collects the validation and upload messages for the current request. This is instance state,
	 * cleared at the start of dispatch and read when the response is built.
	 */
	private List<String> errorMessages = new ArrayList<String>();
  /**
   * Used by formatSize to group the kilobyte figure in threes, for example 1,269, with the
   * separator taken from the default locale.
   */
  private static DecimalFormat sizeFormat; 
  
	public static int flag;


	/**
	 * Represents a uploaded file or content. The location of the file on the server is in
	 * {@link #savedFile}.
	 * 
	 */
	public class UploadedFile {
		/**
		 * The key under which the file sits in the session map. Backslashes become forward
		 * slashes, so "C:\a\b.txt" is stored as "C:/a/b.txt".
		 */
		String		fileName;
		String		fileType;
		File		savedFile;
		/**
		 * For uploads this is the byte count from the upload item. For cached form text it is the
		 * character count. fitsCacheLimit adds these values together.
		 */
		long		fileSize;

		/**
		 * Only a non-blank name is normalised. A blank name leaves fileName null, and the setter
		 * applies no normalisation at all.
		 */
		public UploadedFile(final String fileName, final String fileType,
				final File savedFile, final long fileSize) {
			if (StringUtils.isNotBlank(fileName)) {
				this.fileName = fileName.replace('\\', '/');
			}
			this.fileType = fileType;
			this.savedFile = savedFile;
			this.fileSize = fileSize;
		}

		public String getFileName() {
			return this.fileName;
		}

		public void setFileName(final String fileName) {
			this.fileName = fileName;
		}

		public String getFileType() {
			return this.fileType;
		}

		public void setFileType(final String fileType) {
			this.fileType = fileType;
		}

		public File getSavedFile() {
			return this.savedFile;
		}

		public void setSavedFile(final File savedFile) {
			this.savedFile = savedFile;
		}

		public long getFileSize() {
			return this.fileSize;
		}

		public void setFileSize(final long fileSize) {
			this.fileSize = fileSize;
		}

	}

	/**
	 * Constructor. Registers this component as a session listener.
	 * @param sessionManager The session manager
	 */
	public FileUploadCacheComponent(final SessionManager sessionManager) {
		super();
		// The component must register with a manager so that onSessionEnded can remove the files
		// of sessions that end.
		if (sessionManager == null) {
			throw new IllegalArgumentException(strings[76]);
		}
		sessionManager.addSessionListener(this);
	}

	public String getUploadDirectoryPath() {
		return this.uploadDirectoryPath;
	}

	/**
	 * A blank path falls back to the JVM temporary directory. The stored path is always the
	 * absolute path of the directory actually used.
	 */
	public void setUploadDirectoryPath(final String uploadDirectoryPath) {
		if (StringUtils.isBlank(uploadDirectoryPath)) {
			this.uploadDirectory = new File(System.getProperty(strings[20]));
			log.info(strings[19] + System.getProperty(strings[20]));
		} else {
			this.uploadDirectory = new File(uploadDirectoryPath);
		}
		// mkdirs returns false when the directory already exists, so success is judged by the
		// existence check that follows rather than by this return value.
		this.uploadDirectory.mkdirs();
		if (!this.uploadDirectory.exists() || !this.uploadDirectory.isDirectory()) {
			throw new IllegalArgumentException(strings[18]);
		}
		this.uploadDirectoryPath = this.uploadDirectory.getAbsolutePath();
	}

	/**
	 * When no path was ever set, this passes null to the setter, which resolves it to the
	 * temporary directory.
	 */
	protected File getUploadDirectory() {
		if (this.uploadDirectory == null) {
			setUploadDirectoryPath(this.uploadDirectoryPath);
		}
		return this.uploadDirectory;
	}

	public int getMaxFileSize() {
		return this.maxFileSize;
	}

	/**
	 * Values of 10000 or less are ignored without error, so the previous limit stays in force. The
	 * same rule applies to the other two setters.
	 */
	public void setMaxFileSize(final int maxFileSize) {
		if (maxFileSize > 10000) {
			this.maxFileSize = maxFileSize;
			this.maxFileSizeString = formatSize(this.maxFileSize);
		}
	}

	public int getMaxContentSize() {
		return this.maxContentSize;
	}

	public void setMaxContentSize(final int maxContentSize) {
		if (maxContentSize > 10000) {
			this.maxContentSize = maxContentSize;
			this.maxContentSizeString = formatSize(this.maxContentSize);
		}
	}

	public String getMaxFileSizeString() {
		if (this.maxFileSizeString == null) {
			this.maxFileSizeString = formatSize(this.maxFileSize);
		}
		return this.maxFileSizeString;
	}

	public String getMaxContentSizeString() {
		if (this.maxContentSizeString == null) {
			this.maxContentSizeString = formatSize(this.maxContentSize);
		}
		return this.maxContentSizeString;
	}

	public long getMaxTotalCacheSize() {
		return this.maxTotalCacheSize;
	}

	public void setMaxTotalCacheSize(final long maxTotalCacheSize) {
		if (maxTotalCacheSize > 10000L) {
			this.maxTotalCacheSize = maxTotalCacheSize;
			this.maxTotalCacheSizeString = formatSize(this.maxTotalCacheSize);
		}
	}

	public String getMaxTotalCacheSizeString() {
		if (this.maxTotalCacheSizeString == null) {
			this.maxTotalCacheSizeString = formatSize(this.maxTotalCacheSize);
		}
		return this.maxTotalCacheSizeString;
	}

	public List<String> getErrorMessages() {
		return this.errorMessages;
	}

	public void addErrorMessage(final String message) {
		this.errorMessages.add(message);
	}

	private void clearErrorMessages() {
		this.errorMessages.clear();
	}

	@Override
	public QuantumMessage send(final QuantumMessage message) throws TransportException {
		return dispatch(message);
	}

	/**
	 * The routing order matters: a request carrying both "deleteFile" and "fileList" is treated as
	 * a delete. Only the presence of a parameter name counts, not its value.
	 */
	public QuantumMessage dispatch(final QuantumMessage message) throws TransportException {
		clearErrorMessages();
		if(message.getContext() == null) {
			throw new TransportException(strings[40]);
		}
		// Assumes the content is an HttpServletRequestContent. Any other content type fails here
		// with a ClassCastException.
		Map<String,String[]> httpParams = ((HttpServletRequestContent)message.getContent()).getHttpReq().getParameterMap();
		final Set<String> paramKeys = httpParams.keySet();
		if(paramKeys.contains(strings[41])) {
			return deleteFile(message);
		} else if(paramKeys.contains(strings[32])) {
			return getFileList(message);
		} else {
			return addFile(message);
		}
	}
	/**
	 * Handles the removal of a cached file from the server. Pipelines may
	 * specifying which file to remove, but failing to do so will mean no file
	 * will be removed but a null-delete will not be an error.
	 * 
	 * @param message The message
	 */
	protected QuantumMessage deleteFile(final QuantumMessage message) throws TransportException {

		QuantumMessage returnMessage;
		String requestContent = null;
		String fileName = null;
		String messageHandlerName = null;
		try {
			// The template is read and checked first, so a missing or blank template stops the
			// request before any cached file is touched.
			requestContent = readResourceText();
			if (StringUtils.isBlank(requestContent)) {
				throw new IllegalStateException(strings[73]);
			}
			final HttpServletRequest request = ((HttpServletRequestContent)message.getContent()).getHttpReq();
			// The "fileName" parameter must equal the session map key exactly, meaning the
			// forward-slash form stored by UploadedFile. An unknown or absent name removes nothing
			// and is not an error.
			fileName = request.getParameter(strings[74]);
			final Map<String, UploadedFile> uploadedFiles = getUploadedFiles(getSession(message.getContext()));
			if (uploadedFiles.containsKey(fileName)) {
				final File file = uploadedFiles.get(fileName).getSavedFile();
				if (file != null && file.exists()) {
					// The file is deleted before its map entry is removed. Once the entry is gone,
					// neither onSessionEnded nor any later delete can locate the file.
					file.delete();
				}
				uploadedFiles.remove(fileName);
			}

			final StringBuffer sb = new StringBuffer();

			/* NextFormAction required */
			messageHandlerName = request.getParameter(FORM_PARAMETER_NEXT_FORM_ACTION);
			logDebug(strings[72] + messageHandlerName);
			if (StringUtils.isBlank(messageHandlerName)) {
				messageHandlerName = "";
			}
			// Builds a hidden input named nextFormAction whose value is XML-escaped, and uses an
			// empty value when the parameter is blank.
			sb.append(strings[70]).append(StringEscapeUtils.escapeXml(messageHandlerName)).append(strings[43]);
			
			
			/* PROPAGATE other responses */
			final Map<?,?> parameterMap = request.getParameterMap();
			for(final Map.Entry<?,?> parameter : parameterMap.entrySet()) {
				String k = (String)parameter.getKey();
				// Only the first value of a multi-valued parameter is echoed. Every request
				// parameter is echoed, including deleteFile and fileName.
				String v = (parameter.getValue()instanceof String[]) ? ((String[])parameter.getValue())[0] : request.getParameter(k);			
				sb.append(strings[56]).append(StringEscapeUtils.escapeXml(k)).append(strings[46])
						.append(StringEscapeUtils.escapeXml(v)).append(strings[71]);
			}
			int errorCount = 0;
			// Each error becomes a hidden input named error0, error1 and so on, with the message
			// text appended unescaped.
			if(hasErrors()) {			
				for(String error : this.errorMessages) {
					sb.append(strings[52]).append(errorCount++)
						.append(strings[45]).append(error)
						.append(strings[71]);
				}
			}
			sb.append(strings[51]);
			// quoteReplacement keeps any $ or \ in the generated markup from being read as group
			// references. Only the first STATUS marker is replaced.
			requestContent = statusPattern.matcher(requestContent).replaceFirst(Matcher.quoteReplacement(sb.toString()));
			
			// Fills the ERRORS marker with the error div when errors exist. Otherwise the marker
			// is removed, so the comment never reaches the client.
			final String errorText = populateErrorMessages();
			if(errorText != null) {
  			requestContent = errorsPattern.matcher(requestContent).replaceFirst(Matcher.quoteReplacement(errorText));
  		} else {
  			requestContent = errorsPattern.matcher(requestContent).replaceFirst("");  			
  		}
		} catch (final Exception e) {
			// Any failure, including the blank-template case, is wrapped with the requested file
			// name attached.
			final String s = strings[75] + fileName + "";
			throw new TransportException(s, e);
		}
		returnMessage = createMessage(requestContent);
		return returnMessage;
	}
	
	/**
	 * Returns the contents of the cached files named in the request.
	 * 
	 * @param message The message
	 * @return The http response
	 */
	protected QuantumMessage getFileList(final QuantumMessage message) throws TransportException {

		// A null result covers a blank parameter, unparsable XML and XML without matching elements
		// alike, and all three end in the same TransportException.
		final FileProperties[] fileNames = parseFileProperties(message);
		if(fileNames == null) {
			throw new TransportException(strings[10]);			
		}
		
		final Map<String, UploadedFile> uploadedFiles = getUploadedFiles(getSession(message.getContext()));

		final StringBuffer sb = new StringBuffer();
		sb.append(strings[3]);
		for (int i = 0; i < fileNames.length; i++) {
			final UploadedFile file = uploadedFiles
					.get(fileNames[i].fileName);
			if (file != null	&& file.getSavedFile() != null
					&& file.getSavedFile().exists()) {
				try {
					final byte[] fileContents = FileUtils.read(file
							.getSavedFile());
					String fileContentsString = null;
					// Only the encoding value "base64" (any case) selects Base64 output. Anything
					// else, including no encoding, decodes the bytes as UTF-8 text. That text is
					// inserted without escaping, while the file name is XML-escaped.
					if ("base64".equalsIgnoreCase(fileNames[i].fileContentEncoding)) {
						fileContentsString = Base64.encode(fileContents);
					} else {
						fileContentsString = new String(fileContents,
								strings[0]);
					}
					sb.append(strings[7]);
					sb.append(strings[6]).append(StringEscapeUtils.escapeXml(file.getFileName()))
							.append(strings[9]);
					sb.append(strings[11]).append(fileContentsString)
							.append(strings[1]);
					sb.append(strings[4]);
				} catch (final Exception e) {
					final String s = strings[8]
							+ file.getSavedFile().getAbsolutePath();
					throw new TransportException(s, e);
				}
			} else {
				// Names that are unknown or whose file has vanished are logged and skipped, so the
				// response can contain fewer file elements than were requested, or none at all.
				log.warn(strings[2] + fileNames[i].fileName);
			}			
		}
		sb.append(strings[5]);
		
		return createMessage(sb.toString());
	}

	private FileProperties[] parseFileProperties(final QuantumMessage message) {
		FileProperties[] fileProperties = null;
		try {
			// Expects XML in the fileList parameter, for example
			// <fileList><filedata><name>a.txt</name><contentEncoding>base64</contentEncoding></filedata></fileList>.
			String fileNamesList = ((HttpServletRequestContent)message.getContent()).getHttpReq().getParameter(strings[32]);
			if (StringUtils.isBlank(fileNamesList)) {
				return null;
			}			
			final Document document = DOMUtils.parseInputStream(new ByteArrayInputStream(
					fileNamesList.getBytes(strings[0])), false, false);
			// Elements named "filedata" are preferred. Only if none exist are elements named
			// "file" used instead.
			NodeList filedataNodes = DOMUtils.getElementsByTagName(document, strings[34]);
			if (filedataNodes == null || filedataNodes.getLength() == 0) {
				filedataNodes = document
						.getElementsByTagName(strings[30]);				
			}
			if (filedataNodes == null || filedataNodes.getLength() == 0) {
				return null;				
			}
			fileProperties = new FileProperties[filedataNodes.getLength()];
			for (int i = 0; i < filedataNodes.getLength(); i++) {
				final Node filedataNode = filedataNodes.item(i);
				// The file name is the text of the first child element of each entry, whatever
				// that element is called, so element order inside an entry matters.
				final String fileName = DOMUtils.getStringValue(DOMUtils
						.getFirstChildElement(filedataNode));
				NodeList contentEncodingNodes = DOMUtils
						.getElementsByTagName(filedataNode,
								strings[35]);
				// "contentEncoding" is looked up first and "encoding" is the fallback. Only the
				// first match is read, and no match leaves the encoding null.
				if (contentEncodingNodes == null	|| contentEncodingNodes.getLength() == 0) {
					contentEncodingNodes = DOMUtils
							.getElementsByTagName(
									filedataNode, strings[31]);
				}
				String contentEncoding = null;				
				if (contentEncodingNodes != null && contentEncodingNodes.getLength() > 0) {
					contentEncoding = DOMUtils
							.getStringValue(contentEncodingNodes.item(0));
				}
				fileProperties[i] = new FileProperties();
				fileProperties[i].fileName = fileName;
				fileProperties[i].fileContentEncoding = contentEncoding;
			}
		} catch (final Exception e) {
			log.error(strings[33], e);
			return null;
		}
		return fileProperties;
	}

	public class FileProperties {
		protected String fileName;
		protected String fileContentEncoding;	
	}
		
	/**
	 * The caller's context must hold the Session under the key "session". A missing entry returns
	 * null, and the later session calls then fail.
	 */
	private Session getSession(Map context) {
		return (Session)context.get(strings[21]);		
	}

	/**
	 * Adds a new file to the cache.
	 * 
	 * @param message The incoming message
	 * @return an http response
	 */
	@SuppressWarnings({ "unchecked", "unchecked" })
	protected QuantumMessage addFile(final QuantumMessage message) throws TransportException {

		try {
			// The template is read before any upload is processed, so a missing template fails the
			// request before any file is written to the cache.
			final String responseTemplate = readResourceText();

			final ArrayList<UploadedFile> uploadedFiles = new ArrayList<UploadedFile>();
			final Map<String,String> formParameters = new HashMap<String,String>();		
			Map<String,Object> context = message.getContext();
			final Session session = getSession(context);

			/* Branch for file upload */
			if (((String)context.get(strings[62])).toLowerCase().indexOf(strings[59]) > -1) {				
				processFileUpload(message, uploadedFiles, formParameters, session);
			} else {
				/* processes all form parameters */
				processFormContent(message, uploadedFiles, formParameters, session);
			}
			
			final StringBuffer sb = new StringBuffer();
			sb.append(strings[47]);
			/* List of All uploaded files */
			sb.append(strings[50]);
			for (final UploadedFile uploadedFile : uploadedFiles) {
				sb.append(strings[63]);
				sb.append(strings[6]).append(
						StringEscapeUtils.escapeHtml(uploadedFile.getFileName())).append(
						strings[60]);
				sb.append(strings[53]).append(
						uploadedFile.getFileType()).append(strings[49]);
				sb.append(strings[54]).append(
						uploadedFile.getFileSize()).append(strings[64]);				
				sb.append(strings[69]);
			}			
			sb.append(strings[65]);
			sb.append(strings[48]);
			
			// Splicing rather than Matcher.replaceFirst keeps $ or \ in file names from being
			// treated as group references. If the FILELIST marker is absent, the template is left
			// unchanged.
			final String responseMiddle = replaceFirstMatch(fileListPattern,
					responseTemplate, sb.toString());

			// The same buffer is reused for the status block, so it must be emptied after the file
			// list is placed.
			sb.setLength(0);
			/* NextFormAction required */
			sb.append(strings[61]);
			String messageHandlerName = formParameters.get(FORM_PARAMETER_NEXT_FORM_ACTION);
			logDebug(strings[42] + messageHandlerName);
			if (StringUtils.isBlank(messageHandlerName)) {
				messageHandlerName = "";
			}
			sb.append(strings[70]).append(StringEscapeUtils.escapeXml(messageHandlerName)).append(strings[43]);
			/* PROPAGATE other responses */
			final Iterator<UploadedFile> uploadedFilesIter = uploadedFiles.iterator();
			int i = 0;
			while (uploadedFilesIter.hasNext()) {
				UploadedFile uploadedFile = uploadedFilesIter.next();
				// Each accepted file is echoed as three hidden inputs. For example, the first file
				// yields file0.name, file0.type and file0.size.
				sb.append(strings[57]).append(i).append(strings[55])
						.append(StringEscapeUtils.escapeXml(uploadedFile.getFileName())).append(strings[66]);
				sb.append(strings[57]).append(i).append(strings[68])
						.append(StringEscapeUtils.escapeXml(uploadedFile.getFileType())).append(strings[66]);
				sb.append(strings[57]).append(i).append(strings[44])
						.append(uploadedFile.getFileSize()).append(strings[66]);
				i++;
			}
			// Cached cacheThese values were removed from formParameters when cached, so only the
			// remaining parameters are echoed. Multipart form fields are all echoed.
			final Iterator<String> propertiesIter = formParameters.keySet()
					.iterator();
			while (propertiesIter.hasNext()) {
				String key = (String) propertiesIter.next();
				String value = (String) formParameters.get(key);
				// Only double quotes are replaced, with &quot;, which keeps the value inside its
				// attribute. Keys, by contrast, are fully XML-escaped.
				value = valueEscapePattern.matcher(value).replaceAll(strings[67]);
				sb.append(strings[56]).append(StringEscapeUtils.escapeXml(key)).append(strings[46]).append(value).append(strings[71]);
			}
			if(hasErrors()) {
				int errorCount = 0;
				for(String error : this.errorMessages) {
					sb.append(strings[52]).append(errorCount++)
						.append(strings[45]).append(error)
						.append(strings[71]);
				}
			}
			sb.append(strings[51]);
			sb.append(strings[48]);
			
			// The STATUS marker is replaced in the template that already carries the file list, so
			// the two substitutions must run in this order.
			final String result	= replaceFirstMatch(statusPattern, responseMiddle,	sb.toString());
			
			// Errors recorded by processFileUpload or the accept checks show up here even though
			// the request itself succeeded.
			final String errorText = populateErrorMessages();
  		String returnText = null;
  		if(errorText != null) {
  			returnText = replaceFirstMatch(errorsPattern, result, errorText);
  		} else {
  			returnText = errorsPattern.matcher(result).replaceFirst("");
  		}

			return createMessage(returnText);
		} catch (final Exception e) {
			throw new TransportException(strings[58], e);
		}		
	}

	/**
	 * Replaces only the first match by cutting the subject at the match bounds, so newContent is
	 * inserted literally. If nothing matches, the subject is returned as it is.
	 */
	private String replaceFirstMatch(final Pattern pattern, final String subject, final String newContent) {
		
		Matcher matcher = pattern.matcher(subject);

		String replaced = subject;
		if(matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			replaced = subject.substring(0, start) + newContent + subject.substring(end);
		}
		return replaced;
	}

	public void processFileUpload(final QuantumMessage message, final ArrayList<UploadedFile> uploadedFiles, 
			final Map<String,String> formParameters, final Session session) {
		// Upload items above MAX_MEMORY_SIZE bytes are buffered on disk by the factory instead of
		// in memory.
		final DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(MAX_MEMORY_SIZE);		
		final ServletFileUpload upload = new ServletFileUpload(factory);
		// With the default maxFileSize of 1300000, the parser accepts items up to 3900000 bytes.
		// canAcceptFile then rejects anything above 1300000 with a size error.
		upload.setFileSizeMax(maxFileSize * 3);
		final HttpServletRequestContent content = (HttpServletRequestContent)message.getContent();
		try {
			final List<?> items = upload.parseRequest(content.getHttpReq());
			for (final Iterator<?> iter = items.iterator(); iter.hasNext();) {
				final FileItem item = (FileItem) iter.next();
				// Items are handled in request order. A form field is stored whatever its
				// position, while each file item is checked against the cache total as it stands
				// at that moment.
				if (item.isFormField()) {
					processFormField(formParameters, item);
				} else {
					processFileItem(session, uploadedFiles, item);
				}
			}
		} catch (final FileUploadException e) {
			// A parse failure, such as exceeding the parser limit, is recorded as an error rather
			// than thrown, so addFile still renders a response. With the default limit the text
			// ends in "1,269 KB".
			final String s = strings[15] + formatSize(maxFileSize) + "";
			log.error(s, e);
			addErrorMessage(s);
		} catch (final Exception e) {
			final String s = strings[16];
			log.error(s, e);
			addErrorMessage(s + e.getMessage());
		}		
	}
  	
	/**
	 * Processes all form parameters/contents that have been submitted to this
	 * handler. If the {@link #FORM_PARAMETER_CACHE_THESE}
	 * parameter is set, the names contained within are assumed to map to a form
	 * parameter that contain the content that the developer wishes to store on
	 * the cache.
	 * 
	 * @param message
	 * @param uploadedFiles
	 * @param formParameters
	 * @param session
	 */
	protected void processFormContent(final QuantumMessage message, final ArrayList<UploadedFile> uploadedFiles,
			final Map<String,String> formParameters, final Session session)
			throws TransportException {
		try {
			HttpServletRequest request = ((HttpServletRequestContent)message.getContent()).getHttpReq();
			/* collect form parameters */
			final Enumeration<?> parameterNamesEnum = request.getParameterNames();
			while(parameterNamesEnum.hasMoreElements()) {
				String key = (String)parameterNamesEnum.nextElement();
				// Only the first value of each parameter is kept, and every parameter, including
				// cacheThese itself, is echoed later unless it gets cached.
				formParameters.put(key, request.getParameter(key));
			}
			
			/* process pipeline specified content */
			if (formParameters.containsKey(FORM_PARAMETER_CACHE_THESE)) {
				/* Get list of cache-content form parameters */
				final String contentParamNames = (String) formParameters.get(FORM_PARAMETER_CACHE_THESE);
				// Empty tokens are skipped by StringTokenizer, so "a,,b" names just a and b.
				final StringTokenizer st = new StringTokenizer(contentParamNames,	FORM_CACHE_THESE_SEPARATOR);
				while (st.hasMoreTokens()) {
					final String contentParamName = st.nextToken();
					// A name that is not a parameter, or that was already cached by an earlier
					// token, yields null, which counts as length 0 and is rejected with an "is
					// empty" error.
					final String fileText = formParameters.get(contentParamName);
					final long length = StringUtils.isBlank(fileText) ? 0 : fileText.length();
					if (canAcceptContent(session, contentParamName, length)) {
						// Only the last path segment of the parameter name is used for the file on
						// disk, while the session map key keeps the full parameter name.
						String fileName = FilenameUtils.getName(contentParamName);
						final File file = FileUtils.createUniqueFile(getUploadDirectory(), fileName);
						// deleteOnExit is a fallback for JVM shutdown. The normal removal paths
						// are deleteFile, onSessionEnded and close.
						file.deleteOnExit();
						// Text is written as UTF-8, so the stored byte count can exceed the
						// recorded character length for non-ASCII text.
						FileUtils.write(fileText.getBytes(strings[0]), file);
						final Map<String,UploadedFile> uploadedFilesMap = getUploadedFiles(session);
						final UploadedFile uploadedFile = new UploadedFile(contentParamName,
								strings[82], file, length);
						uploadedFiles.add(uploadedFile);
						uploadedFilesMap.put(contentParamName, uploadedFile);
						// Removing the cached parameter keeps its possibly large value out of the
						// echoed hidden inputs.
						formParameters.remove(contentParamName);						
					}
				} // while form parameter
			}
		} catch (final Exception e) {
			throw new TransportException(strings[81], e);
		}	
	}	
	
	/**
	 * Produces <div class="errors">msg1<br/>msg2<br/></div>, or null when no errors are recorded,
	 * which callers use to decide between filling and removing the ERRORS marker.
	 */
	public String populateErrorMessages() {
		if(hasErrors()) {							
			StringBuilder sb = new StringBuilder();
			sb.append(strings[79]);
			for(String error : this.getErrorMessages()) {		    	
				sb.append(error).append(strings[80]);			
			}
			sb.append(strings[78]);
			return sb.toString();
    }
    return null;
  }

  private boolean hasErrors() {
		return this.errorMessages != null && this.errorMessages.size() > 0;
	}
  
	/**
	 * Creates a new {@link QuantumMessage} and sets it with the 
	 * specified content
	 * @param content The message content
	 * @return a new message
	 */
	private QuantumMessage createMessage(String content) {
		QuantumMessage returnMessage = new QuantumMessage();
		try {
			// UTF-8 is used to match how the template was read. The platform default is only the
			// fallback if that charset is unavailable.
			returnMessage.setContent(new DefaultContent(content.getBytes(strings[0])));
		} catch (UnsupportedEncodingException e) {
			returnMessage.setContent(new DefaultContent(content.getBytes()));
		}
		returnMessage.setContext(new HashMap<String,Object>());
		return returnMessage;
	}

	/**
	 * Reads the template resource 
	 * @return the contents of the resource as a string
	 */
	private String readResourceText() throws IOException {

		// The thread context loader is tried first so that a template supplied by the web
		// application is found. The class's own loader is used only when none is set.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = getClass().getClassLoader();
		}
		final InputStream is = cl.getResourceAsStream(FILE_UPLOAD_RESPONSE_TEMPLATE);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			FileUtils.transfer(is, baos);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (final IOException ioe) {
			}
		}
		// The template is decoded as UTF-8 whatever the platform default is.
		return new String(baos.toByteArray(), strings[0]);
	}
  @SuppressWarnings({ "unchecked", "unchecked" })
  private void processFormField(final Map formParameters, final FileItem item) {
    // Backslashes in form field values become forward slashes, so for example a path typed in a
    // field is stored with "/" separators.
    formParameters.put(item.getFieldName(), item.getString().replace('\\', '/')
    );
  }

  @SuppressWarnings({ "unchecked", "unchecked" })
  private void processFileItem(final Session session, final List uploadedFiles, final FileItem item)
    throws Exception
  {
    // A file item with a blank name throws IllegalArgumentException here. processFileUpload
    // catches it, records it as an error and stops processing the remaining items.
    String fileName = normalizePath(item.getName());  
    final String fileType = item.getContentType();
    final long length = item.getSize();
    
    // Rejection only records an error. The item is skipped, and the items already processed stay
    // cached.
    if (canAcceptFile(session, fileName, length)) {
    	final String name = FilenameUtils.getName(fileName);
    	final File file = FileUtils.createUniqueFile(getUploadDirectory(), name);
      file.deleteOnExit();
      item.write(file);                                                    	
      // The file is written to disk before it is added to the session map, so a failing write
      // leaves no entry pointing at a missing file.
      final Map<String,UploadedFile> uploadedFilesMap = getUploadedFiles(session);
      final UploadedFile uploadedFile = new UploadedFile(fileName, fileType, file, length);
      uploadedFiles.add(uploadedFile);
      uploadedFilesMap.put(fileName, uploadedFile);
    }
  }
  
  
	/**
	 * Returns the collection of files saved on the session.
	 * 
	 * @param session
	 *            The session
	 * @return The collection of files saved
	 */
	private Map<String,UploadedFile> getUploadedFiles(final Session session) {
		// The map is created and stored on first use, so every caller sees the same live map for a
		// session, and changes to it need no further setAttribute.
		final Map<String,UploadedFile> uploadedFiles = (Map<String,UploadedFile>) session.getAttribute(SESSION_KEY_CACHED_FILES);
		if (uploadedFiles == null) {
			final Map<String,UploadedFile> localUploadedFile = new HashMap<String,UploadedFile>();
			session.setAttribute(SESSION_KEY_CACHED_FILES, localUploadedFile);
			return localUploadedFile;
		}
		return uploadedFiles;
	}


	/**
   * Returns <code>true</code> if content can be stored on the cache.
   * 
   * @param session  The session
   * @param fileName The name of the file
   * @param fileSize The number of bytes.
   * 
   * @return <code>true</code> if content can be stored on the cache, 
   * <code>false</code> otherwise.
   */
  private boolean canAcceptContent(final Session session,
    final String fileName, final long fileSize)
  {
    /* empty content is an error */
    if (fileSize == 0) {
      // With the default limit of 2000000, content of 2500000 characters is rejected as "Content x
      // is too large (2,441 KB, maximum 1,953 KB)".
      addErrorMessage(strings[27] + fileName + strings[25]);
      return false;
    /* is pipe  contents > maximum content size */
    } else if (fileSize > getMaxContentSize()) {
      addErrorMessage(strings[27] + fileName 
              + strings[24]
              + formatSize(fileSize)
              + strings[26] + getMaxContentSizeString()
              + strings[22]);
      return false;
    }
    /* does pipe  contents fit on the cache? */
    else if (!fitsCacheLimit(session, fileSize)) {
      addErrorMessage(strings[28] + getMaxTotalCacheSizeString()
              + strings[23]);
      return false;
    } 
    return true;
  }
  
  /**
   * Returns <code>true</code> if an uploaded file can be stored on the cache.
   * 
   * @param session  The session
   * @param fileName The name of the file
   * @param fileSize The number of bytes.
   * @return <code>true</code> if the file can be stored on the cache, 
   * <code>false</code> otherwise.
   */
  private boolean canAcceptFile(final Session session,
    final String fileName, final long fileSize)
  {
    /* empty file is an error */
    if (fileSize == 0) {
      addErrorMessage(strings[36] + fileName + strings[38]);
      return false;
    /* is file > maximum file size */
    } else if (fileSize > getMaxFileSize()) {
      addErrorMessage(strings[36] + fileName 
              + strings[24]
              + formatSize(fileSize)
              + strings[26] + getMaxFileSizeString()
              + strings[37]);
      return false;
    }
    /* does the file fit on the cache? */
    else if (!fitsCacheLimit(session, fileSize)) {
      addErrorMessage(strings[28] + getMaxTotalCacheSizeString()
              + strings[39]);
      return false;
    } 
    return true;
  }

  /**
   * Adds the new size to every size already in the session map and compares the total with the
   * limit.
   */
  private boolean fitsCacheLimit(final Session session, long pipeContentsSize)
  {
		final Map<String,UploadedFile> uploadedFiles = getUploadedFiles(session);
    long sumUploadedFileSizes = pipeContentsSize;
    final Set<Map.Entry<String,UploadedFile>> uploadedFilesSet = uploadedFiles.entrySet();
    for (final Map.Entry<String,UploadedFile> entry : uploadedFilesSet) {
      long fileSize  = (entry.getValue()).getFileSize();
      sumUploadedFileSizes += fileSize;
    }
    
    // The check is strict. With the default 10000000, cached 9500000 plus a new 500000 is
    // accepted, but plus 600000 is refused.
    if (sumUploadedFileSizes > getMaxTotalCacheSize()) {
      return false;
    }
    
    return true;
  }

  /**
   * Returns the formatted file size; sizes above 1024 bytes are shown in kilobytes.
   *
   * @param	pSize	the file size in bytes
   * @return	the formatted string
   */
  private static String formatSize(final long pSize) {
    // Negative sizes are returned as raw numbers, and zero gives "0 KB".
    if (pSize < 0) return "" + pSize;
    if (pSize == 0) return strings[12];
    // Every size from 1 to 1024 bytes is shown as "1 KB".
    if (pSize <= 1024) return strings[13];

    // Integer division rounds down, so 2047 bytes shows as "1 KB" and 1300000 bytes shows as
    // "1,269 KB".
    long     lSize  = pSize / 1024; 

    return sizeFormat.format(lSize) + strings[14];
  }
    
	/**
	 * Normalise the file name using the forward slash '/' path separator.
	 * @param name The name
	 * @return The normalized file name
	 */
	private String normalizePath(final String name) {
		// A blank name is rejected here instead of producing an empty session key.
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException(strings[29]);
		}
		return name.replace('\\', '/');
	}

	@Override
	public void onSessionEnded(final SessionEndedEvent event) {
		log.debug(strings[77]);
		// Files are deleted but the map stays on the ended session's attributes, so this can run
		// only once per session to any effect.
		Map<String,UploadedFile> uploadedFiles = (Map<String,UploadedFile>) event.getSession().getAttribute(SESSION_KEY_CACHED_FILES);
		if (uploadedFiles != null) {
			final Iterator<Map.Entry<String,UploadedFile>> iter = uploadedFiles.entrySet().iterator();
			while (iter.hasNext()) {
				final Map.Entry<String,UploadedFile> entry = (Map.Entry<String,UploadedFile>) iter.next();
				File file = entry.getValue().getSavedFile();
				if (file != null && file.exists()) {
					file.delete();
				}
			}
		}
	}
	
	public void close() {
		log.info(strings[17]);
		
		// Everything listed directly in the upload directory is deleted, not only files recorded
		// in a session. When the directory is the temporary directory, that includes files from
		// other sources. File.delete leaves non-empty subdirectories in place.
		File[] files = getUploadDirectory().listFiles();
		for(int i = 0; i < files.length; i++) {
			if(files[i] != null && files[i].exists()) {
				files[i].delete();
			}
		}		
	}

	/** SessionListener API method implementation. */
	@Override
	public void onSessionStarted(final SessionStartedEvent event) {	}
	
	/**
	 * The level check avoids a logger call when debug output is off, although the message string
	 * is already built by the caller.
	 */
	private void logDebug(final String msg) {
		if (log.isDebugEnabled()) {
			log.debug(msg);
		}
	}

	static {
		// Indexes are fixed by position. For example, 41 is the delete parameter, 32 the list
		// parameter and 62 the context key for the content type.
		strings = new String[] {
			"UTF-8", "</content>", "The cached file is not known: ", "<files>",
			"</file>", "</files>", "<name>", "<file>",
			"Cannot read the cached file ", "</name>", "The request names no files", "<content>",
			"0 KB", "1 KB", " KB", "The upload is larger than the maximum file size of ",
			"The upload failed: ", "Removing the cached files", "The upload directory cannot be created", "Upload directory: ",
			"java.io.tmpdir", "session", ")", ") is full",
			" is too large (", " is empty", ", maximum ", "Content ",
			"The cache (maximum ", "The file name is empty", "file", "encoding",
			"fileList", "Cannot read the file list", "filedata", "contentEncoding",
			"File ", ")", " is empty", ") is full",
			"The message has no context", "deleteFile", "Next form action: ", "\"/>",
			".size\" value=\"", "\" value=\"", "\" value=\"", "<div id=\"fileList\">",
			"</div>", "</type>", "<files>", "\n",
			"<input type=\"hidden\" name=\"error", "<type>", "<size>", ".name\" value=\"",
			"<input type=\"hidden\" name=\"", "<input type=\"hidden\" name=\"file", "Cannot cache the upload", "multipart/form-data",
			"</name>", "<div id=\"status\">", "contentType", "<file>",
			"</size>", "</files>", "\"/>", "&quot;",
			".type\" value=\"", "</file>", "<input type=\"hidden\" name=\"nextFormAction\" value=\"", "\"/>",
			"Next form action: ", "The upload response template is empty", "fileName", "Removed the cached file ",
			"The session manager is null", "Session ended, removing its cached files", "</div>", "<div class=\"errors\">",
			"<br/>", "Cannot cache the form content", "text/plain",
		};
		// The flag value 2 is Pattern.CASE_INSENSITIVE, so "<!--status-->" also matches.
		fileListPattern = Pattern.compile("<!--\\s*FILELIST\\s*-->", 2);
		statusPattern = Pattern.compile("<!--\\s*STATUS\\s*-->", 2);
		errorsPattern = Pattern.compile("<!--\\s*ERRORS\\s*-->", 2);
		valueEscapePattern = Pattern.compile("\"");
		// Integer-only parsing and grouping by three give output like 1,269 for the kilobyte
		// counts produced by formatSize.
		sizeFormat = new DecimalFormat();
		sizeFormat.setParseIntegerOnly(true);
		sizeFormat.setGroupingSize(3);
	}
	
	/**
	 * Each character is XOR-ed in place with the mask for its position, so the caller's array is
	 * overwritten. The result is interned.
	 */
	static private String decode(final char[] ca) {
		for(int i = 0, n = ca.length; i < n; i++) {
			ca[i] = (char)(ca[i] ^ maskAt(i));
		}
		return new String(ca).intern();
	}
	
	static private char[] toChars(String s) {
		char[] ca = s.toCharArray();
		// Only for a single-character string is that character XOR-ed with a fixed value. Longer
		// strings are returned unchanged.
		if(ca.length < 2) {
			ca[0] = (char)(ca[0] ^ 0x31);		
		}
		return ca;
	}
	
	/** Mask applied to the character at the given position of an encoded string. */
	static private int maskAt(final int i) {
		// The mask repeats every five positions, so characters at positions 0 and 5 get the same
		// mask.
		switch (i % 5) {
			case 0:
				return 56;
			case 1:
				return 25;
			case 2:
				return 53;
			case 3:
				return 95;
			default:
				return 49;
		}
	}

}
