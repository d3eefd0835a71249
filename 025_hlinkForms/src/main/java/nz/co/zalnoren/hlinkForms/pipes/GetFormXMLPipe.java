/*
 * Pre-populates a form during retrieval by sending its current instance data to the PMS getFormXML
 * service and swapping in the returned instance before handing the form to the next pipe. The
 * constructor builds a content factory from the configured data namespace and schema file. execute
 * finds the instance node, serializes a copy, calls PMSWebService and imports the answer into the
 * form's document. When the condition does not hold, the form passes through untouched. A
 * FormsException during pre-population leaves the form as it was and adds a message for the user.
 */
package nz.co.zalnoren.hlinkForms.pipes;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.XMLNode;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.pipe.Pipe;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.api.retrieval.pipe.PipeException;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.configuration.XMLFileLoader;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;
import com.ixtero.forms.engine.xml.DomException;
import com.ixtero.forms.engine.xml.DomUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

import javax.xml.transform.TransformerException;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hlinkForms.pms.PMSWebService;
import nz.co.zalnoren.hlinkForms.transports.HttpClientTransportBase;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GetFormXMLPipe implements Pipe {
	
	private static final Category logger = Category.getInstance(GetFormXMLPipe.class);

	private static final long serialVersionUID = -4084508846067896308L;
	
	
	/**
	 * XPath to the messages element of the instance whose id is notifications, under the first
	 * model of the models element; populateNotifications appends message elements there.
	 */
	public static final String NOTIFICATION_XPATH = "default:models/xforms:model/xforms:instance[@id='notifications']/notifications/messages";
	public static final String NOTIFICATION_MESSAGE_ELEMENT = "message";
	/**
	 * Context property keys read in execute. Their values match
	 * ContextKeyConstants.PMS_SESSION_KEY and PMS_CALLBACK, so renaming one side alone makes the
	 * lookups return null, which callGetFormXML rejects.
	 */
	public static final String PMS_PARAM_SESSION_KEY = "sessionKey";
	public static final String PMS_PARAM_CALLBACK_URL = "callback";
	
	
	/**
	 * Required configuration: the namespace of the form instance data and the name of its schema
	 * file, which is resolved through XMLFileLoader.
	 */
	public static final RequiredParameter FORM_DATA_NS = new RequiredParameter("form-data-ns");
	public static final RequiredParameter FORM_DATA_SCHEMA = new RequiredParameter("form-data-schema");
	
	private final Pipe next;
	private final PipeCondition condition;
	/**
	 * Built once per pipe from the configured schema and passed to every getFormXML call, so the
	 * returned instance is parsed by a factory loaded with this form's data schema.
	 */
	private XMLContentFactory xmlDocumentFactory;
	public static boolean flag;

	public GetFormXMLPipe(ParameterSet config, PipeCondition condition,
			Pipe next) throws ConfigurationException{
		boolean flag = GetFormXMLPipe.flag;
		// execute hands every form to the next pipe, so a missing one is rejected at construction
		// instead of at the first request.
		if (next == null) {
			throw new NullPointerException("Next pipe cannot be null");
		}

		this.next = next;
		this.condition = condition;

		//load the data schema definition and instantiate a content factory
		String ns = config.getProperty(FORM_DATA_NS);
		String schema = config.getProperty(FORM_DATA_SCHEMA);
		try {
			// The schema file is turned into a URI string for the factory; a missing file fails
			// construction with a ConfigurationException rather than surfacing per request.
			xmlDocumentFactory = new DefaultXMLContentFactory(ns,XMLFileLoader.getFile(schema).toURI().toString());
		} catch (FileNotFoundException e) {
			throw new ConfigurationException("The form instance data schema could not be located.",e);
		}
		if (flag) {
			HttpClientTransportBase.flag = !HttpClientTransportBase.flag;
		}
	}

	@Override
	public Form execute(PipelineContext context, Form form)
			throws InterruptedException, PipeException {
		// Only pre-populate if the pipe condition holds
		if (condition.holds(context) == false) {
			return next.execute(context, form);
		}
		
		try{
			
			// A missing property gives null, which callGetFormXML rejects with a FormsException,
			// so the form continues with a notification instead of failing.
			String sessionKey = (String)context.getContextProperty(PMS_PARAM_SESSION_KEY);
			String callbackUrl = (String)context.getContextProperty(PMS_PARAM_CALLBACK_URL);
			
			Node instanceNode = getFormInstanceNode(form);
			// The instance goes out as a string, while instanceNode stays attached to the form so
			// it can be replaced in place after the call.
			String instanceDataXML = getFormInstanceString(instanceNode);
			
			Element result = (Element)PMSWebService.getInstance().callGetFormXML(sessionKey, callbackUrl, instanceDataXML, xmlDocumentFactory);
			// The returned node belongs to a document built from the PMS response, so
			// updateFormInstance imports it before replacing.
			updateFormInstance(result , instanceNode);
		}catch(FormsException e){
			//on error, keep the form as it is and add a notification for the user
			String message = "Failed to pre-populate the form. Please fill in all required fields manually";
			logger.warn(message, e);
			populateNotifications(form,message);
		}

		// Pass through the original request  
		return next.execute(context, form);
	}
	
	/**
	 * Appends one message element holding the text under the notifications messages node. A
	 * FormsException here is logged rather than thrown, so execute still reaches the next pipe.
	 */
	private void populateNotifications(Form form, String message){
		try{
			XMLContent xmlContent = (XMLContent)form.getContent();
			XMLNode notificationElement = xmlContent.getNode(NOTIFICATION_XPATH);
			Element messageElement = xmlContent.getDocument().createElement(NOTIFICATION_MESSAGE_ELEMENT);
			messageElement.appendChild(xmlContent.getDocument().createTextNode(message));
			notificationElement.getW3CNode().appendChild(messageElement);
		}catch(FormsException e){
			logger.error("exception when populating the notifications of getFormXMLPipe resuslt.", e);
		}
	}
	
	//replace the form instance node with new node
	private void updateFormInstance(Node newInstanceNode, Node oldFormInstanceNode){
		Document oldDoc = oldFormInstanceNode.getOwnerDocument();
		// A deep import is required because a DOM node cannot be inserted into a document other
		// than its owner; replaceChild keeps the new instance at the old position under the same
		// parent.
		Node newNode = oldDoc.importNode(newInstanceNode, true);//deep import from another document
		Node parentNode = oldFormInstanceNode.getParentNode();
		parentNode.replaceChild(newNode, oldFormInstanceNode);
	}

	/**
	 * Locates the data element: the first child element of the first instance of the first model
	 * under models. Non-XML content or a failed selection becomes a PipeException.
	 */
	private Node getFormInstanceNode(Form form) throws PipeException {
		XMLContent content;
		try {
			content = (XMLContent) form.getContent();
		} catch (ClassCastException e) {
			throw new PipeException("Form content must be xml.");
		}
		Document doc;
		try {
			doc = content.getDocument();
		} catch (FormsException e) {
			throw new PipeException("Error executing pipe.", e);
		}
		
		Element root = doc.getDocumentElement();
		Node model;
		try {
			model = DomUtil.selectUniqueNode(root, "default:models/xforms:model[1]");
		} catch (DomException e) {
			throw new PipeException("Error selecting model node.", e);
		}

		Node instanceNode;
		try {
			instanceNode = DomUtil.selectUniqueNode(model,
					"xforms:instance[1]/*");
		} catch (DomException e) {
			throw new PipeException("Error selecting instance node.", e);
		}
		return instanceNode;
	}

	private String getFormInstanceString(Node instanceNode)
			throws PipeException {
		try {
			// Works on a deep clone so the xsi namespace declaration is added only to the
			// serialized text, not to the live form document; it lets xsi attributes in the data
			// still resolve once the fragment stands alone.
			Element elementCopy = (Element) instanceNode.cloneNode(true);
			elementCopy.setAttributeNS("http://www.w3.org/2000/xmlns/",
					"xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DOMUtils.prettyPrintDOM(elementCopy, out, false);
			// The bytes are decoded with the platform default charset.
			return new String(out.toByteArray());
		} catch (TransformerException e) {
			throw new PipeException("Error serializing XML document.", e);
		}
	}

	public PipeCondition getCondition() {
		return condition;
	}

}
