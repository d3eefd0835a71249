package nz.co.zalnoren.hlinkForms.transformers;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.XMLNode;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.content.DefaultContent;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;

import org.apache.log4j.Category;
import org.w3c.dom.Node;

/**
 * Audit ZalnoRen responses.
 *
 */
public class ZalnoRenResponseAuditTransformer implements Transformer {
	/** the message ID */
	public static final String MESSAGE_ID = "messageId";
	/** the timestamp. */
	public static final String TIME_STAMP = "timeStamp";
	/** the HTTP response code. */
	public static final String HTTP_RESPONSE_CODE = "httpResponseCode";
	/** the HTTP response message. */
	public static final String HTTP_RESPONSE_MESSAGE = "httpResponseMessage";
	/** the HTTP content type for the responseMessage body, e.g. text/hl7 text/xml. */
	public static final String HTTP_CONTENT_TYPE = "httpContentType";
	/** the responseMessage header name. */
	public static final String RESPONSE_HEADER = "responseHeader";
	/** the responseMessage body length (MESSAGE_BODY). */
	public static final String MESSAGE_SIZE = "messageSize";
	/** ID used to associate sequential messages from a agent (HTTP response only). */
	public static final String SESSION_ID = "sessionID";
	/** optional system type for debugging / support. */
	public static final String APPLICATION_TYPE= "applicationType";
	/** the responseMessage message body. */
	public static final String MESSAGE_BODY = "messageBody";
	/** the responseMessage sender agent. */
	public static final String SENDER = "sender";
	/** the responseMessage recipient agent. */
	public static final String RECIPIENT = "recipient";
	/** the ID of the request message this response answers. */
	public static final String RESPONSE_TO = "responseTo";
	/** the full path filename of the saved error response. */
	public static final String FILE_NAME = "fileName";
		
	
	public static final String TYPE_NAME = "ZalnoRenAuditLog";
	public static final RequiredParameter TRACKING_FOLDER_PROPERTY = new RequiredParameter("trackingFolder");
	public static final RequiredParameter ERROR_RESPONSE_FOLDER_PROPERTY = new RequiredParameter("errResponseFolder");
	
	private static final Category LOGGER = Category.getInstance(ZalnoRenRequestAuditTransformer.class);
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	private final ParameterSet parameterSet;
	private final XMLContentFactory contentFactory;
	private final String trackingFolder;
	private final String errResponseFolder;
	
	protected final String TRACKING_FILE_PROPERTY = "trackFileName";

	public ZalnoRenResponseAuditTransformer(ParameterSet parameterSet) throws ConfigurationException {
		this.parameterSet = parameterSet;
		trackingFolder = parameterSet.getProperty(TRACKING_FOLDER_PROPERTY);
		errResponseFolder = parameterSet.getProperty(ERROR_RESPONSE_FOLDER_PROPERTY);
		contentFactory = new DefaultXMLContentFactory();
	}

	/**
	 * Writes the response tracking (ack) file for the response.
	 *
	 * @param Content the response <code>Content</code>.
	 * @param Map variable map.
	 * @return Content the same <code>Content</code> for XML responses, otherwise the extracted response content
	 * @exception TransformException when something is wrong.
	 * @see Transformer#transform(Content, Map)
	 */
	public Content transform(Content content, Map variableMap) throws TransformException {
		Content result = null;
		if (!(content instanceof XMLContent)) {
			// Extract the response content and write the ack file.
			result = transformNonXml(content, variableMap);
		}
		else {
			XMLContent xmlContent = (XMLContent) content;
			transformXml(xmlContent, variableMap);
			// Leave the content untouched
 			result = content;
		}

		return result;
	}
	private Content transformNonXml(Content content, Map map) throws TransformException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			content.writeToStream(bos);
			
			byte[] bytes = bos.toByteArray();
			
			//# Parse the response string (properties file), to write the response content to file system.
			Properties prop = new Properties();
			prop.load(new ByteArrayInputStream(bytes));
			
			/*
			read the following response attributes from the response string:
			- httpResponseCode
			- httpResponseContentType
			- httpResponseContent
			*/
			String httpResponseCode = prop.getProperty(HTTP_RESPONSE_CODE);
			String httpContentType = prop.getProperty("httpResponseContentType");
			String httpResponseMessage = prop.getProperty("httpResponseContent");
			
			DefaultContent newContent = new DefaultContent(httpResponseMessage.getBytes());
			writeAckFile(httpResponseCode, httpContentType, newContent, map);
			
			// The response content replaces the original content.
			return newContent;
		}
		catch (IOException e) {
			throw new TransformException("IOException occurred when extracting response.", e);
		}
	}
	
	private void transformXml(XMLContent xmlContent, Map variableMap) throws TransformException {
		int flag = ZalnoRenRequestAuditTransformer.flag;

		try {
			String httpResponseCode = "";
			XMLNode node = xmlContent.getNode("//httpResponseCode");
			if (node != null) {
				httpResponseCode = getStringValue(node.getW3CNode());
				if (flag != 0)
					httpResponseCode = "";
			}
			
			String httpResponseContentType = "";
			node = xmlContent.getNode("//httpResponseContentType");
			if (node != null) {
				httpResponseContentType = getStringValue(node.getW3CNode());
				if (flag != 0)
					httpResponseContentType = "";
			}
			
			writeAckFile(httpResponseCode, httpResponseContentType, xmlContent, variableMap);					
		}
		catch (FormsException e) {
			throw new TransformException("Exception occurred when extracting httpResponse elements.", e);
		}
	}

	private void writeAckFile(String httpResponseCode, String httpResponseContentType, Content content, Map variableMap) {
		String trackFileName = (String) variableMap.get(TRACKING_FILE_PROPERTY); 
		if ((trackFileName == null) || (trackFileName.length() == 0)) {
			LOGGER.error("TrackFileName is null or empty string for this message.");
		}
		else {
			String name = trackFileName + "_ack";
			File result = FileUtils.getFixedPath(trackingFolder, name);
			try {
				if (result.exists()) {
					result = getUniqueFile(trackingFolder, name);
				}
				
				int NEW_LINE_CHAR = 10;
				OutputStream os = new BufferedOutputStream(new FileOutputStream(result));
				StringBuffer sb = new StringBuffer();
				
				
				String date = new Timestamp(System.currentTimeMillis()).toString();
				sb.append(MESSAGE_ID); sb.append("="); sb.append(date);sb.append((char) NEW_LINE_CHAR);
				sb.append(TIME_STAMP); sb.append("="); sb.append(date); sb.append((char) NEW_LINE_CHAR);
				sb.append(HTTP_RESPONSE_CODE); sb.append("="); sb.append(httpResponseCode); sb.append((char) NEW_LINE_CHAR);
				sb.append((char) NEW_LINE_CHAR);
				sb.append(HTTP_CONTENT_TYPE); sb.append("="); sb.append(httpResponseContentType); sb.append((char) NEW_LINE_CHAR);
				sb.append(APPLICATION_TYPE); sb.append("=ZalnoRenForms"); sb.append((char) NEW_LINE_CHAR);
				
				// The response is sent by the request's recipient to the request's sender.
				String recipient =  (String) variableMap.get("recipient");
				sb.append(SENDER); sb.append("="); sb.append(recipient); sb.append((char) NEW_LINE_CHAR);
				
				String sentTo =  (String) variableMap.get("sender");
				sb.append(RECIPIENT); sb.append("="); sb.append(sentTo); sb.append((char) NEW_LINE_CHAR);
				
				String msgID = (String) variableMap.get("messageID");
				sb.append(RESPONSE_TO); sb.append("="); sb.append(msgID);sb.append((char) NEW_LINE_CHAR);
				
				// Save the error response to file system only when the httpResponseCode != 2xx.
				int respCode = 0;
				try {
					respCode = Integer.valueOf(httpResponseCode).intValue();
				}
				catch (NumberFormatException e) {
					LOGGER.error("Invalid httpResponseCode for this message: " + httpResponseCode);
				}
				if (!(respCode/100 == 2)) {
					String fileName = saveErrorResponse(name, content);
					sb.append(FILE_NAME); sb.append("="); 
					sb.append(fileName.replace('\\', '/'));
				}
				
				
				os.write(sb.toString().getBytes());
				os.flush();
				os.close();
			}
			catch (IOException e) {
				LOGGER.error("Error occurred when saving the response tracking message to file: " + result.getAbsolutePath());
			}
		}
	}

	private File getUniqueFile(String folder, String name) {
	 	File result = null;
        int i = 0;
        do {
            result = FileUtils.getFixedPath(folder, name + "_" + ++i);
        } while (result.exists());
        return result;
	}
	
	private String saveErrorResponse(String name, Content response) {
		File errFile = FileUtils.getFixedPath(errResponseFolder, name);
		if (errFile.exists()) {
			errFile = getUniqueFile(errResponseFolder, name);
		}

		try {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(errFile));
			response.writeToStream(os);
			os.close();
		}
		catch (IOException e) {
			LOGGER.error("Error occurred when saving the error response message to file: " + errFile.getAbsolutePath());
		}

		return errFile.getAbsolutePath();
	}

	
	/**
	 * Returns the text value of a node; needed because Node.getNodeValue() returns null for Elements.
	 */
	public static String getStringValue(Node node) {
		String result = null;
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
			case Node.DOCUMENT_NODE:
			case Node.ENTITY_REFERENCE_NODE:
				// Optimise for constant string value.
				Node child = node.getFirstChild();
				if (child == null) {
					result = "";
				}
				else if (child == node.getLastChild() && (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)) {
					result = child.getNodeValue();
				}
				else {
					StringBuffer textBuffer = new StringBuffer();
					appendTextContent(node, textBuffer);
					result = new String(textBuffer);
				}
				break;

			case Node.ATTRIBUTE_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.TEXT_NODE:
			case Node.COMMENT_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
				result = node.getNodeValue();
				break;

			default:
				throw new RuntimeException("Internal Error: Unexpected node type: " + node.getNodeType());
		}

		return result;
	}

	private static void appendTextContent(Node node, StringBuffer buffer) {
		int flag = ZalnoRenRequestAuditTransformer.flag;

		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
			case Node.ENTITY_REFERENCE_NODE:
				Node child = node.getFirstChild();
				while (child != null) {
					appendTextContent(child, buffer);
					child = child.getNextSibling();
					if (flag != 0)
						break;
				}
				if (flag !=0)
					buffer.append(node.getNodeValue());
				break;

			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				buffer.append(node.getNodeValue());
				break;
		}
	}
	
	
}
