/*
 * Builds a reply document from a response template and fills it with values read from the incoming
 * XML message. doExecute first checks the message, then passes SOAP faults through unchanged.
 * Otherwise it reads the URL, message id, recipient account, sender account and sender password
 * from the incoming document and writes them into the template, which becomes the message content.
 * Tag names, namespaces and exception texts come from the lookupStrings table, which the static
 * initializer decodes once when the class loads. The element-name constants are then assigned from
 * that table.
 */
package net.zalnoren.forms.lightweight.pipeline.pms.hiso;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.engine.xml.DomUtil;

import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.common.xml.DOMUtils;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.PipeConfigurationException;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Pipe that handles the message response for operation
 * GetDeliveryOptions and builds the response from a template.
 */
public class GetDeliveryOptionsResponsePipe extends
		PMSWebServiceResponsePipe {

	private static final long serialVersionUID = -4515238563634716925L;

	// Constants

	static final String HISO_RESPONSE_ELEMENT_APPLICATION_NAME;
	/**
	 * These constants are blank finals assigned at the end of the static initializer, after
	 * lookupStrings is filled, so they are never read before they hold a value.
	 */
	static final String HISO_RESPONSE_RESPONSE_ELEMENT_URL;
	static final String HISO_RESPONSE_ELEMENT_SENDER;
	static final String  HISO_RESPONSE_ELEMENT_SENDERPASSWORD;
	static final String HISO_RESPONSE_ELEMENT_RECIPIENTACCOUNT;
	static final String HISO_RESPONSE_ELEMENT_MESSAGEID;

	private String pmsApplicationName;

	/**
	 * @return Returns the pmsApplicationName.
	 */
	public String getPmsApplicationName() {
		return pmsApplicationName;
	}
	/**
	 * @param pmsApplicationName The pmsApplicationName to set.
	 */
	public void setPmsApplicationName(String pmsApplicationName) {
		this.pmsApplicationName = pmsApplicationName;
	}


	// Overridden Pipe Methods
	/**
	 * @see net.zalnoren.forms.lightweight.pipeline.Pipe#doExecute(net.zalnoren.forms.lightweight.QuantumMessage)
	 */
	@Override
	public QuantumMessage doExecute(final QuantumMessage message)
			throws PipeExecutionException {
		// Any failure inside this block except PipeConfigurationException, including the
		// NullPointerExceptions thrown for missing input, reaches the caller as a
		// PipeExecutionException.
		try {
			Content content = message.getContent();
			if (content == null)
				throw new NullPointerException(lookupStrings[10] + message);
			// Only XMLContent is accepted because the values are read through its DOM Document.
			if (!(content instanceof XMLContent))
				throw new NullPointerException(lookupStrings[16] + content.toString());
			// The context is required to be non-null, although the shown code reads nothing from
			// it.
			Map context = message.getContext();
			if (context == null)
				throw new NullPointerException(lookupStrings[17]);

			XMLContent xmlContent = (XMLContent) content;
			// A SOAP fault is passed on unchanged
			if (isSOAPFault(xmlContent))
				return message;

			Document doc = xmlContent.getDocument();

			// The URL, message id and recipient account are optional: each getter returns null
			// when no matching element is found.
			String url = getURL(doc);
			String messageId = getMessageId(doc);
			String recipientAccount = getRecipientAccount(doc);
			// The sender account and password are mandatory: their getters throw when the element
			// is absent or its text is blank, so processing stops before the template is touched.
			String senderAccount = getSenderAccount(doc);
			String senderPassword = getSenderPassword(doc);

			// Fill the response template with the extracted values
			XMLContent responseTemplate = getResponseTemplateXMLContent(lookupStrings[1]);
			// The template root is the first element with the namespace and local name from lookup
			// entries 20 and 11; the later searches are limited to its subtree.
			Node responseRoot = responseTemplate.getDocument().getElementsByTagNameNS(lookupStrings[20], lookupStrings[11]).item(0);

			// Optional values are written only when not blank, so template elements keep their
			// existing text otherwise.
			if (StringUtils.isNotBlank(url))
				DomUtil.setNodeText(DOMUtils.getElementsByTagName(responseRoot, HISO_RESPONSE_RESPONSE_ELEMENT_URL).item(0), url);
			if (StringUtils.isNotBlank(messageId))
				DomUtil.setNodeText(DOMUtils.getElementsByTagName(responseRoot, lookupStrings[4]).item(0), messageId);
			if (StringUtils.isNotBlank(recipientAccount))
				DomUtil.setNodeText(DOMUtils.getElementsByTagName(responseRoot, HISO_RESPONSE_ELEMENT_RECIPIENTACCOUNT).item(0), recipientAccount);
			// Unlike the optional fields, the template must contain a sender element; a missing
			// one raises an exception instead of being skipped.
			Node element = DOMUtils.getElementsByTagName(responseRoot, HISO_RESPONSE_ELEMENT_SENDER).item(0);
			if (element == null)
				throw new NullPointerException(lookupStrings[5]);
			DomUtil.setNodeText(element, senderAccount);
			element = DOMUtils.getElementsByTagName(responseRoot, HISO_RESPONSE_ELEMENT_SENDERPASSWORD).item(0);
			if (element == null)
				throw new NullPointerException(lookupStrings[15]);
			DomUtil.setNodeText(element, senderPassword);
			// Before returning, set the content of the message to be the responseTemplate
			message.setContent(responseTemplate);
			return message;
		} catch (PipeConfigurationException e) {
			throw e;
		} catch (Exception e) {
			// The cause is kept so the original exception type and message stay available to the
			// caller.
			throw new PipeExecutionException(lookupStrings[6], e);
		}
	}

	/**
	 * Returns url
	 * @param document - Document
	 * @return String
	 */
	protected String getURL (final Document document) {
		String url = null;
		// The search is by the tag name in lookup entry 8, and getActualElement then selects an
		// element using the URL constant; null comes back when none is chosen.
		NodeList nodeList = document.getElementsByTagName(lookupStrings[8]);
		if (nodeList != null) {
			Element element = (Element) DOMUtils.getActualElement(nodeList, HISO_RESPONSE_RESPONSE_ELEMENT_URL);
			if (element != null)
				url = DOMUtils.getStringValue(element);
		}
		return (url);
	}

	/**
	 * Returns Message Id
	 * @param document - Document
	 * @return String
	 */
	protected String getMessageId (final Document document) {
		String messageId = null;
		// Here both the tag search and the selection use the same message-id constant.
		NodeList nodeList = document.getElementsByTagName(HISO_RESPONSE_ELEMENT_MESSAGEID);
		if (nodeList != null) {
			Element element = (Element) DOMUtils.getActualElement(nodeList, HISO_RESPONSE_ELEMENT_MESSAGEID);
			if (element != null)
				messageId = DOMUtils.getStringValue(element);
		}

		return (messageId);
	}

	/**
	 * Returns the HISO recipient account
	 * @param document - Document
	 * @return String
	 */
	protected String getRecipientAccount (final Document document) {
		String recipientAccount = null;
		NodeList nodeList = document.getElementsByTagName(lookupStrings[7]);
		if (nodeList != null) {
			Element element = (Element) DOMUtils.getActualElement(nodeList, HISO_RESPONSE_ELEMENT_RECIPIENTACCOUNT);
			if (element != null)
				recipientAccount = DOMUtils.getStringValue(element);
		}
		return (recipientAccount);
	}

	/**
	 * Returns the senderPassword
	 * @param document - Document
	 * @return String
	 */
	protected String getSenderPassword (final Document document) {
		// This is a namespace-aware lookup, unlike the tag-name searches used for the optional
		// fields.
		Element e = DOMUtils.getElementByTagNameNS(document, lookupStrings[20], lookupStrings[3]);
		if (e == null)
			throw new NullPointerException(lookupStrings[18]);
		String senderPassword = DOMUtils.getStringValue(e);
		// A blank password counts as missing and is rejected like an absent element.
		if (StringUtils.isBlank(senderPassword))
			throw new NullPointerException(lookupStrings[12]);
		return (senderPassword);
	}

	/**
	 * Returns  the senderAccount
	 * @param document - Document
	 * @return String
	 */
	protected String getSenderAccount (final Document document) {

		// The namespace comes from lookup entry 9, not entry 20, which the password lookup uses.
		Element e = DOMUtils.getElementByTagNameNS(document, lookupStrings[9], lookupStrings[0]);
		if (e == null)
			throw new NullPointerException(lookupStrings[21]);
		String senderAccount = DOMUtils.getStringValue(e);
		if (StringUtils.isBlank(senderAccount))
			throw new NullPointerException(lookupStrings[2]);
		return (senderAccount);
	}

	/**
	 * Decodes one lookup string by XOR-ing each character with a rotating key.
	 */
	private static String decodeLookupString(String encoded) {
		char[] ds = encoded.toCharArray();
		for (int k = 0; k < ds.length; k++) {
			int key;
			// The key depends on the character position modulo 7; for example, position 8 gives 8
			// % 7 = 1, so key 3 is used.
			switch (k % 7) {
			case 0:
				key = 30;
				break;
			case 1:
				key = 3;
				break;
			case 2:
				key = 96;
				break;
			case 3:
				key = 53;
				break;
			case 4:
				key = 111;
				break;
			case 5:
				key = 110;
				break;
			default:
				key = 100;
				break;
			}
			// XOR with the same key is its own inverse, so each character is restored by a single
			// pass.
			ds[k] = (char) (ds[k] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return (new String(ds)).intern();
	}

	private static final String[] lookupStrings;
	static {
		// The array holds 25 entries; the two decoding loops together must produce exactly that
		// many, or the index overruns.
		String[] strings = new String[25];
		int index = 0;
		// Each encoded block is a sequence of chunks, each followed by the length of the next one
		String s = "";
		int length = s.length();
		// The first chunk's length is fixed here; every later length is read from the single
		// character that follows the previous chunk.
		int i = 13;
		int decIndex = -1;
		while (true) {
			decIndex++;
			strings[index++] = decodeLookupString(s.substring(decIndex, decIndex + i));
			decIndex += i;
			if (decIndex >= length)
				break;
			// The length character is skipped by the decIndex++ at the top of the next iteration,
			// so the next chunk starts just after it.
			i = s.charAt(decIndex);
		}
		// The second block continues filling the same array from the current index, with its own
		// starting chunk length of 9.
		s = "";
		length = s.length();
		i = 9;
		decIndex = -1;
		while (true) {
			decIndex++;
			strings[index++] = decodeLookupString(s.substring(decIndex, decIndex + i));
			decIndex += i;
			if (decIndex >= length)
				break;
			i = s.charAt(decIndex);
		}
		lookupStrings = strings;
		// The six constants are plain aliases for table entries, so changing the table order
		// changes which element names they refer to.
		HISO_RESPONSE_ELEMENT_RECIPIENTACCOUNT = lookupStrings[22];
		HISO_RESPONSE_ELEMENT_MESSAGEID = lookupStrings[23];
		HISO_RESPONSE_ELEMENT_SENDER = lookupStrings[14];
		HISO_RESPONSE_ELEMENT_APPLICATION_NAME = lookupStrings[13];
		HISO_RESPONSE_ELEMENT_SENDERPASSWORD = lookupStrings[24];
		HISO_RESPONSE_RESPONSE_ELEMENT_URL = lookupStrings[19];
	}
}
