/*
 * For each XML request, builds a small RequestTrackingHeader/MessageTracking XML record and writes
 * it to a new file in the configured tracking folder; any other content passes through with no
 * record. The record holds the sender, the recipient, a second-resolution message ID that doubles
 * as the send timestamp, a fixed application type, the form ID, and the byte size of the
 * serialized request. Along the way it puts sender, recipient, messageID and trackFileName into
 * the variable map, which is the state later steps use to tie a response to this request. The
 * request content is always returned unchanged.
 */
package nz.co.zalnoren.hlinkForms.transformers;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import nz.co.aldazo.hms2.FileUtils;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Audit ZalnoRen requests.
 *
 */
public class ZalnoRenRequestAuditTransformer implements Transformer {

	public static final String TYPE_NAME = "ZalnoRenAuditLog";
	public static final RequiredParameter TRACKING_FOLDER_PROPERTY = new RequiredParameter("trackingFolder");
	public static final Parameter RECIPIENT_PROPERTY = new Parameter("recipient");
	
	private static final Category LOGGER = Category.getInstance(ZalnoRenRequestAuditTransformer.class);
	/**
	 * Formats the current time as fourteen digits from year down to seconds, so two requests
	 * within the same second share a message ID.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	private final ParameterSet parameterSet;
	private final XMLContentFactory contentFactory;
	private final String trackingFolder;

	public static int flag = 0;
	public static int f;
	
	public ZalnoRenRequestAuditTransformer(ParameterSet parameterSet) throws ConfigurationException {
		this.parameterSet = parameterSet;
		// The tracking folder is read once at construction, so every file this instance writes
		// goes to the same folder.
		trackingFolder = parameterSet.getProperty(TRACKING_FOLDER_PROPERTY);
		contentFactory = new DefaultXMLContentFactory();
	}

	/**
	 * Writes a request tracking XML document into the audit log file.
	 *
	 * @param Content the <code>Content</code> object of the request.
	 * @param Map variable map.
	 * @return Content the same <code>Content</code> as argument
	 * @exception TransformException when something is wrong.
	 * @see Transformer#transform(Content, Map)
	 */
	public Content transform(Content content, Map variableMap) throws TransformException {
		if (!(content instanceof XMLContent)) {
			// When the content is not XMLContent, leave the content untouched and do nothing.
			return content;
		}

		XMLContent xmlContent = (XMLContent) content;
		
		try {
			XMLContent auditContent = contentFactory.createXMLContent();
			
			{
			Document auditDoc = auditContent.getDocument();
			Element RequestTrackingHeaderElement = auditDoc.createElement("RequestTrackingHeader");
			auditDoc.appendChild(RequestTrackingHeaderElement);
			Element messageTrackingElement = auditDoc.createElement("MessageTracking");
			RequestTrackingHeaderElement.appendChild(messageTrackingElement);

			// When "user" is absent, no Sender element or "sender" entry is written, and the audit
			// file name becomes the bare timestamp.
			String sender = (String) variableMap.get("user");
			if (sender != null) {
				appendTextElement(messageTrackingElement, "Sender", sender);
				variableMap.put("sender", sender);
			}

			String recipient = parameterSet.getProperty(RECIPIENT_PROPERTY);
			if (recipient != null) {
				appendTextElement(messageTrackingElement, "Recipient", recipient);
				variableMap.put("recipient", recipient);
			}

			// The message ID and the send timestamp are both the current time.
			String messageID;
			// One SimpleDateFormat is shared by every caller and keeps mutable state while
			// formatting, so concurrent calls must take turns on it.
			synchronized (DATE_FORMAT) {
				messageID = DATE_FORMAT.format(new Date());
			}
			appendTextElement(messageTrackingElement, "MessageID", messageID);
			appendTextElement(messageTrackingElement, "SendTimeStamp", messageID);
			variableMap.put("messageID", messageID);

			appendTextElement(messageTrackingElement, "ApplicationType", "ZalnoRenForms");

			String messageType = (String) variableMap.get("formId");
			if (messageType != null) {
				appendTextElement(messageTrackingElement, "MessageType", messageType);
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The request is serialized here only to count its bytes; MessageSize is the size of
			// the request content, not of the audit document.
			content.writeToStream(bos);
			
			Element messageSizeElement = auditDoc.createElement("MessageSize");
			// Prepending "" turns the byte count into its decimal text, for example 512 becomes
			// "512".
			messageSizeElement.appendChild(auditDoc.createTextNode("" + bos.toByteArray().length));
			messageTrackingElement.appendChild(messageSizeElement);

			// Write auditContent into file system
			File auditFile = createAuditFile(sender == null? "" : sender);
			OutputStream os = new BufferedOutputStream(new FileOutputStream(auditFile));
			auditContent.writeToStream(os);
			// Put the file name into the variableMap, to be used by the response tracking later.
			variableMap.put("trackFileName", auditFile.getName());
			// The file name was already stored in the map before this close, and the response step
			// needs that name to locate its ack file.
			os.close();
			}
		}
		catch (FormsException e) {
			throw new TransformException("Exception occurred when extracting MessageHeader element.", e);
		}
		catch (IOException e) {
			throw new TransformException("IOException when writing audit log to file system.", e);
		}

		return content;
	}

	/**
	 * Creates an element with no namespace that holds a single text node, in the same document as
	 * its parent.
	 */
	private void appendTextElement(Element parent, String localName, String text) {
		Document ownerDoc = parent.getOwnerDocument();
		Element ele = ownerDoc.createElement(localName);
		ele.appendChild(ownerDoc.createTextNode(text));
		parent.appendChild(ele);
	}
	
	/**
	 * The name is the sender followed by the current milliseconds, for example sender "abc" at
	 * 1000 ms gives "abc1000".
	 */
	private File createAuditFile(String sender) throws IOException {
		String name = sender + System.currentTimeMillis();
		File result = FileUtils.getFixedPath(trackingFolder, name);
		if (result.exists()) {
			result = getUniqueFile(trackingFolder, name);
		}
		return result;
	}

	/**
	 * Suffixes are tried from _1 upward: if "abc1000" and "abc1000_1" both exist, the result is
	 * "abc1000_2".
	 */
	private File getUniqueFile(String folder, String name) {
	 	File result = null;
        int i = 0;
        do {
            result = FileUtils.getFixedPath(folder, name + "_" + ++i);
        } while (result.exists());
        return result;
	}
}
