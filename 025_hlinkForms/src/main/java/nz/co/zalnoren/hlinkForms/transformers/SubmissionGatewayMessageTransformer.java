package nz.co.zalnoren.hlinkForms.transformers;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.zalnoren.common.xml.DOMUtils;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This transformer wraps a specified XML content into a Submission Gateway message.
 * The original message is placed into the <code>messageBody</code> element.
 * 
 * The following parameters are defined for this transformer in
 * the transformer Descriptor document. 
 * <ul>
 * <li>application - application name</li>
 * <li>version - application version</li>
 * <li>event - event id</li>
 * <li>recipient - message recipient</li>
 * </ul>
 *
 */
public class SubmissionGatewayMessageTransformer implements Transformer {
	private static final Category log = Category
			.getInstance(ZalnoRenRequestAuditTransformer.class);

	/** Transformer type name. */
	public static final String TYPE_NAME = "SubmissionGatewayMessageTransformer";

	/** application name property. */
	public static final RequiredParameter APPLICATION_TYPE_PROPERTY = new RequiredParameter(
			"application");
	/** application version property. */
	public static final RequiredParameter VERSION_PROPERTY = new RequiredParameter(
			"version");
	/** event id property. */
	public static final RequiredParameter EVENT_PROPERTY = new RequiredParameter(
			"event");
	/** message recipient property. */
	public static final Parameter RECIPIENT_PROPERTY = new Parameter("recipient");
	/** encoding property, defaults to 'literal'. */
	public static final Parameter ENCODING_PROPERTY = new Parameter("encoding",
			"literal");

	/**
	 * constructor.
	 * 
	 * @param parameters
	 * @exception ConfigurationException	if there is error when parsing the parameters
	 */
	public SubmissionGatewayMessageTransformer(ParameterSet parameters)
			throws ConfigurationException {
		super();
	}

	/**
	 * @see com.ixtero.forms.api.transformer.Transformer#transform(com.ixtero.forms.api.Content, java.util.Map)
	 * @exception TransformException	if there is error when getting document from or set to specified XMLContent.
	 * @exception TransformException	if there is error when creating XMLContent from template file. 
	 */
	public Content transform(Content content, Map context)
			throws TransformException {

		try {
			InputStream is = getClass().getResourceAsStream(
					"SubmissionGatewayMessageTemplate.xml");
			DefaultXMLContentFactory xmlContentFactory = new DefaultXMLContentFactory();
			XMLContent xmlTemplate = (XMLContent) xmlContentFactory
					.createXMLContent(is);
			Document xmlDoc = xmlTemplate.getDocument();

			String loginAccount = (String) context.get("user");

			Element accountNameElement = DOMUtils.getElementByTagNameNS(xmlDoc,
					"urn:submissionGateway", "EDIAccountName");
			DOMUtils.replaceNodes(accountNameElement.getChildNodes(), xmlDoc
					.createTextNode(loginAccount));

			String messageID = (String) context.get("messageID");
			if (messageID == null || messageID.length() == 0) {
				messageID = System.currentTimeMillis() + "";
			}
			Element messageIDElement = DOMUtils.getElementByTagNameNS(xmlDoc,
					"urn:submissionGateway", "messageID");
			DOMUtils.replaceNodes(messageIDElement.getChildNodes(), xmlDoc
					.createTextNode(messageID));

			Element bodyElement = DOMUtils.getElementByTagNameNS(xmlDoc,
					"urn:submissionGateway", "messageBody");
			Element contentEl = ((XMLContent) content).getDocument().getDocumentElement();

			NodeList nl = bodyElement.getChildNodes();
			if (nl != null && nl.getLength() > 0) {
				DOMUtils.replaceNodes(bodyElement.getChildNodes(), xmlDoc.importNode(contentEl,
						true));
				if(ZalnoRenRequestAuditTransformer.f==0)return xmlTemplate;
			}

			bodyElement.appendChild(xmlDoc.importNode(contentEl, true));
			return xmlTemplate;
		} catch (FormsException e) {
			throw new TransformException(
					"exception when retrieving document from content.", e);
		} catch (ConfigurationException e) {
			throw new TransformException(
					"exception when creating DefaultXMLContentFactory.", e);
		} catch (IOException e) {
			throw new TransformException(
					"exception when creating xml content from template file.", e);
		}
	}
}
