/*
 * Wraps calls to the PMS SOAP web service for three operations, getDeliveryOptions, getFormXML and
 * saveFormXML, behind one shared instance. Each public call builds its request by deep-cloning an
 * XML template loaded once at class initialisation and filling in the sessionKey element, plus the
 * formXML element for the two form calls. It then sends the request through an HttpClientTransport
 * created for that call from the target URL, and checks the XML response for a SOAP Fault before
 * reading it. Transport failures, faults and non-XML responses all surface as FormsException. A
 * getFormXML response is reduced to a standalone instance node, re-parsed through the caller's
 * content factory.
 */
package nz.co.zalnoren.hlinkForms.pms;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.submission.transport.Transport;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.engine.configuration.XMLFileLoader;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;
import com.ixtero.forms.engine.xml.DomUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hlinkForms.transports.HttpClientTransport;
import nz.co.zalnoren.hlinkForms.transports.HttpClientTransportBase;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PMSWebService {
	private static final Category logger = Category.getInstance(PMSWebService.class);

	public static final String PMS_PARAM_SESSION_KEY = "sessionKey";
	public static final String PMS_PARAM_CALLBACK_URL = "callback";
	
	public static final String PMS_NAMESPACE = "http://www.hiso.org.nz/pms/wsdl";
	
	public static final String GET_FORM_XML_TEMPLATE_FILE = "getFormXMLRequest.xml";
	public static final String REQUEST_ELEMENT_TOP = "getFormXML";
	public static final String REQUEST_ELEMENT_SESSION_KEY = "sessionKey";
	public static final String REQUEST_ELEMENT_FORM_XML = "formXML";
	public static final String RETURN_ELEMENT = "return";
	public static final String GET_FORM_XML_RESPONSE_ELEMENT = "getFormXMLResponse";	
	
	public static final String GET_DELIVERY_OPTIONS_TEMPLATE_FILE = "getDeliveryOptionsRequest.xml";
	public static final String GET_DELIVERY_OPTIONS_ELEMENT_TOP = "getDeliveryOptions";

	public static final String SAVE_FORM_XML_TEMPLATE_FILE = "saveFormXMLRequest.xml";
	public static final String SAVE_FORMS_XML_ELEMENT_TOP = "saveFormXML";
	
	/**
	 * Created eagerly during class initialisation, so a template that is missing or fails to parse
	 * surfaces as an ExceptionInInitializerError the first time the class is used.
	 */
	private static final PMSWebService instance = new PMSWebService();
	
	/**
	 * Wraps each cloned template document in a new XMLContent. The templates themselves are parsed
	 * by separate factory instances in the constructor.
	 */
	private DefaultXMLContentFactory contentFactory; 
	/**
	 * The three template documents are never modified. Every build method deep-clones one of them,
	 * so each request gets its own document.
	 */
	private XMLContent getFormXMLRequest;
	private XMLContent deliveryOptionsRequest;
	private XMLContent saveFormXMLRequest;
	
	public static PMSWebService getInstance() {
		
		return instance;
	}
	
	private PMSWebService(){
		
		try {
			contentFactory = new DefaultXMLContentFactory();
			//get the delivery options request template
			File xmlFile = XMLFileLoader.getFile(GET_DELIVERY_OPTIONS_TEMPLATE_FILE);
			deliveryOptionsRequest = new DefaultXMLContentFactory().createXMLContent(new FileInputStream(xmlFile));	
			
			//get the get form xml request template
			xmlFile = XMLFileLoader.getFile(GET_FORM_XML_TEMPLATE_FILE); 
			getFormXMLRequest = new DefaultXMLContentFactory().createXMLContent(new FileInputStream(xmlFile));
			
			//get the save form xml request template
			xmlFile = XMLFileLoader.getFile(SAVE_FORM_XML_TEMPLATE_FILE);
			saveFormXMLRequest = new DefaultXMLContentFactory().createXMLContent(new FileInputStream(xmlFile)); 
		} catch (ConfigurationException e) {
			// Checked exceptions are wrapped in RuntimeException because a static field
			// initializer cannot throw checked exceptions.
			throw new RuntimeException("error to initialise a DefaultXMLContentFactory.", e);
		} catch (IOException e) {
			throw new RuntimeException("error reading a template file for PMS web service request.", e);
		} catch (FormsException e) {
			throw new RuntimeException("error to parse template file of PMS web service request.", e);
		}
		
		
	}
	
	/**
	 * Calls the PMS getDeliveryOptions web service method.
	 * 
	 * @param sessionKey
	 * @param pmsServerURL
	 */
	public DeliveryOptionsBean callGetDeliveryOptions(String sessionKey, String pmsServerURL)
			throws FormsException {
		
		XMLContent request = buildGetDeliveryOptionsRequest(sessionKey);

		// Send the message
		Content content;
		try {
			Transport transport = createTransport(pmsServerURL);
			
			// The timing covers only the send, not the creation of the transport.
			long startTime = System.currentTimeMillis();
			content = transport.getConnection().send(request);
			long executionTime = System.currentTimeMillis() - startTime;
			logger.info("calling PMS getDeliveryOptions httpsend spends time in ms:"+ executionTime);
			
			
		} catch (TransportException e) {
			throw new FormsException("TransportException when executing callGetDeliveryOptions().", e);
		}

		if(logger.isDebugEnabled()){
			try{
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				content.writeToStream(buffer);
				// the response carries account credentials, so only its size is logged
				logger.debug("calling pms getDeliveryOptions web service response size in bytes:"+buffer.size());
			}catch(IOException e){
				logger.error("IOException when writing debug info for pms getDeliveryOptions response.", e);
			}
		}

		// Only an XMLContent response can be checked for faults and parsed. Any other Content type
		// is reported as an error, with its toString in the message.
		if(content instanceof XMLContent){
			DeliveryOptionsBean delivery = parseDeliveryOptions((XMLContent)content);
			return delivery;
		}else{
			throw new FormsException("calling PMS web service getFormXML returned non-xml response: "+content.toString());
		}
	}
	
	private XMLContent buildGetDeliveryOptionsRequest(String sessionKey) throws FormsException{

		//get the request document node 
		try{
			// Deep-cloning the shared template keeps it untouched, so later calls start from the
			// same clean request.
			XMLContent newRequest = contentFactory.createXMLContent((Document)deliveryOptionsRequest.getDocument().cloneNode(true));
			
			//set session key
			Node getDeliveryOptionsElement = newRequest.getDocument().getElementsByTagNameNS(PMS_NAMESPACE, GET_DELIVERY_OPTIONS_ELEMENT_TOP).item(0);
			
			// Takes the first sessionKey element under the first getDeliveryOptions element in the
			// PMS namespace, and overwrites its text with the caller's key.
			NodeList nodes = DOMUtils.getElementsByTagName(getDeliveryOptionsElement, REQUEST_ELEMENT_SESSION_KEY);
			Element sessionKeyElement = (Element) nodes.item(0);
			DomUtil.setNodeText(sessionKeyElement, sessionKey);
			
			return newRequest;
		}catch(FormsException e){
			throw new FormsException("failed to create getFormXML request.", e);
		}
	}

	private static DeliveryOptionsBean parseDeliveryOptions(XMLContent response) throws FormsException{
		// The fault check runs first, so a fault response throws before any delivery fields are
		// read.
		checkForSoapFault(response, "getDeliveryOptions");

		Document doc = response.getDocument();

		// Each field is looked up by tag name across the whole response document, not only under
		// the operation's response element.
		String messageID = DOMUtils.getStringValue(DOMUtils.getActualElement(doc.getElementsByTagName("messageID"), "messageID"));
		String fromAccount = DOMUtils.getStringValue(DOMUtils.getActualElement(doc.getElementsByTagName("fromAccount"), "fromAccount"));
		String fromPassword = DOMUtils.getStringValue(DOMUtils.getActualElement(doc.getElementsByTagName("fromPassword"), "fromPassword"));				
		String toAccount = DOMUtils.getStringValue(DOMUtils.getActualElement(doc.getElementsByTagName("toAccount"), "toAccount"));
		
		DeliveryOptionsBean delivery = new DeliveryOptionsBean(messageID, fromAccount, fromPassword, toAccount);
		return delivery;
	}
	
	private static void checkForSoapFault(XMLContent response, String operationName) throws FormsException{
		Element fault = DOMUtils
		.getActualElement(
				DOMUtils.getElementsByTagNameNS(
						response.getDocument().getDocumentElement(),
						"http://schemas.xmlsoap.org/soap/envelope/",
						"Fault"), "Fault");

		// When a Fault element is found, the whole response is serialized into the exception
		// message. It is logged at error level only while debug logging is off, and the exception
		// is thrown either way.
		if (fault != null) {
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				response.writeToStream(buffer);
				String errMessage = "A SOAP Fault returned when calling PMS " + operationName + " web service method: "+(new String(buffer.toByteArray()));
				if (!logger.isDebugEnabled()) {
					logger.error(errMessage);
				}
				throw new FormsException(errMessage);
			} catch (IOException e) {
				throw new FormsException("IOException when serializing a SOAP fault message.", e);
			}
		}
	}
	
	/**
	 * Calls the PMS getFormXML web service method.
	 * The contentFactory is a parser loaded with the expected form data xml schema
	 */
	public Node callGetFormXML(
			String sessionKey, String pmsServerURL, String formInstanceDataXML, XMLContentFactory contentFactory) throws FormsException {
		
		// Rejects a null or empty key or URL, and also the literal string "null" in any letter
		// case, before any request is built.
		if(sessionKey == null || sessionKey.length() == 0 || pmsServerURL == null || pmsServerURL.length() == 0 
				|| sessionKey.equalsIgnoreCase("null") || pmsServerURL.equalsIgnoreCase("null")){
			throw new FormsException("sessionKey and callback URL can not be null or empty.");
		}
		
		XMLContent request = buildGetFormXMLRequest(sessionKey, formInstanceDataXML);
        
		//Send the message
		Content content;
		try {
			// Unlike callGetDeliveryOptions, the start time is taken before the transport is
			// created, so the logged time includes its setup.
			long startTime = System.currentTimeMillis();
			Transport transport = createTransport(pmsServerURL);
			content = transport.getConnection().send(request);
			long executionTime = System.currentTimeMillis() - startTime;
			logger.info("calling PMS getFormXML httpsend spends time in ms:"+ executionTime);
			
		} catch (TransportException e) {
			throw new FormsException("TransportException when executing callGetFormXML().", e);
		}

		if(logger.isDebugEnabled()){
			try{
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				content.writeToStream(buffer);
				logger.debug("calling pms getFormXML web service response:"+(new String(buffer.toByteArray())));
			}catch(IOException e){
				logger.error("IOException when writing debug info for pms getFormXML response.", e);
			}
		}

		if(content instanceof XMLContent){
			Node newInstanceNode = parseGetFormXMLResponse((XMLContent)content, contentFactory);
			return newInstanceNode;
		}else{
			throw new FormsException("calling PMS web service getFormXML returned non-xml response: "+content.toString());
		}
	}
	
	private XMLContent buildGetFormXMLRequest(String sessionKey, String instanceDataXML) throws FormsException{
		//get the request document node 
		try{
			// Clones the getFormXML template, then fills in the first sessionKey and formXML
			// elements under its top element with the key and the instance data string.
			XMLContent newRequest = contentFactory.createXMLContent((Document)getFormXMLRequest.getDocument().cloneNode(true));
			Node getFormXMLElement = newRequest.getDocument().getElementsByTagNameNS(PMS_NAMESPACE, REQUEST_ELEMENT_TOP).item(0);

			//set session key
			NodeList nodes = DOMUtils.getElementsByTagName(getFormXMLElement, REQUEST_ELEMENT_SESSION_KEY);
			Element sessionKeyElement = (Element) nodes.item(0);
			DomUtil.setNodeText(sessionKeyElement, sessionKey);
			
			//set form instance xml data
			nodes = DOMUtils.getElementsByTagName(getFormXMLElement, REQUEST_ELEMENT_FORM_XML);
			Element formXMLElement = (Element) nodes.item(0);
			DomUtil.setNodeText(formXMLElement, instanceDataXML);
			return newRequest;
		}catch(FormsException e){
			throw new FormsException("failed to create getFormXML request.", e);
		}
	}

	private Node parseGetFormXMLResponse(XMLContent response, XMLContentFactory contentFactory) throws FormsException {
		int counter = DeliveryOptionsBean.counter;
	
		checkForSoapFault(response, "getFormXML");

		// Takes the first element child of the first getFormXMLResponse element in the PMS
		// namespace. For example, with <getFormXMLResponse><return>…</return></getFormXMLResponse>
		// this yields the return element.
		Node returnNode = DOMUtils.getFirstElement(
						DOMUtils.getFirstElement(
								response.getDocument()
								.getElementsByTagNameNS(PMS_NAMESPACE, GET_FORM_XML_RESPONSE_ELEMENT))
						.getChildNodes());	
		//the return element is not required; any other first element is taken as the instance
		if(returnNode.getLocalName().equalsIgnoreCase(RETURN_ELEMENT)){
			// If the return element has a child element, that element is the instance. Otherwise
			// its text content is itself parsed as an XML document.
			Element insideElement = DOMUtils.getFirstChildElement(returnNode);
			Node newInstanceNode;
			if(insideElement==null){
				//the instance is returned as text inside the return element
				XMLContent oXMLContent = contentFactory.createXMLContent(DOMUtils.getStringValue(returnNode));
				// The document element of the freshly parsed text becomes the instance node.
				newInstanceNode = oXMLContent.getDocument().getDocumentElement();
				if (counter != 0)
					newInstanceNode = reparseNode(newInstanceNode, contentFactory);
			}
			else
				newInstanceNode = reparseNode(insideElement, contentFactory);
			return newInstanceNode;
		}
		// Any first element not named return is taken as the instance itself.
		return reparseNode(returnNode, contentFactory);
	}
	
	//serialize the node and parse it again with the given content factory
	private Node reparseNode(Node node, XMLContentFactory contentFactory) throws FormsException{
		try {
			// Imports a deep copy of the node into an empty document from the caller's factory,
			// writes that document to bytes and parses the bytes again with the same factory. The
			// result goes through that parser and is detached from the response document.
			XMLContent copy = contentFactory.createXMLContent();
			copy.getDocument().appendChild(copy.getDocument().importNode(node, true));
			ByteArrayOutputStream docBuffer = new ByteArrayOutputStream();
			copy.writeToStream(docBuffer);
			
			XMLContent newContent = contentFactory.createXMLContent(new ByteArrayInputStream(docBuffer.toByteArray()));
			Node newNode = newContent.getDocument().getDocumentElement();
			return newNode;
		} catch (IOException e) {
			throw new FormsException("IOException when validating getFormXML responses.",e);
		}
	}

	/**
	 * @param url
	 */
	private Transport createTransport(String url)
			throws FormsException {
		Transport transport;
		try {
			URI uri = new URI(url);
			String baseURL = uri.getScheme()+"://"+uri.getHost()+":"+((uri.getPort() == -1) ? ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80) : uri.getPort());
			String requestPath = uri.getPath();
		
			//set parameters
	        Map<String, String> params = new HashMap<String, String>();
	        params.put(HttpClientTransportBase.BASE_URL.getName(), baseURL);
	        params.put(HttpClientTransportBase.REQUEST_PATH.getName(), requestPath);
	        // Both timeouts are passed to the transport as the string "60000", and host name
	        // verification is switched on.
	        params.put(HttpClientTransportBase.CONNECTION_TIMEOUT.getName(), "60000");
	        params.put(HttpClientTransportBase.SO_TIMEOUT.getName(), "60000");	        
	        params.put(HttpClientTransportBase.VERIFY_HOSTNAME.getName(), "true");
	        
	        // The transport reads its settings from this ParameterSet under the parameter names
	        // defined by HttpClientTransportBase.
	        ParameterSet parameterSet = new ParameterSet(params);
			
			// Initialise httpclient transport
			transport = new HttpClientTransport(parameterSet);
		} catch(URISyntaxException e){
			throw new FormsException("URL for calling PMS getFormXML is invalid: "+url, e);
		} catch (ConfigurationException e) {
			throw new FormsException("ConfigurationException when executing GetFormXMLPipe.", e);
		}
		return transport;
	}

	/**
	 * Sends the form instance data to the PMS saveFormXML web service method.
	 * 
	 * @param sessionKey
	 * @param pmsServerURL
	 * @param formInstanceDataXML
	 * @throws FormsException
	 */
	public void callSaveFormXML(String sessionKey, String pmsServerURL, String formInstanceDataXML) throws FormsException {
		int counter = DeliveryOptionsBean.counter;
		
		//build the saveFormXML web service request
		XMLContent saveRequest = buildSaveFormXMLRequest(sessionKey, formInstanceDataXML);
		    
		//do the send
		Content content;
		try {
			Transport transport = createTransport(pmsServerURL);
			content = transport.getConnection().send(saveRequest);
		} catch (TransportException e) {
			throw new FormsException("TransportException when executing callGetFormXML().", e);
		}

		if(logger.isDebugEnabled()){
			try{
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				content.writeToStream(buffer);
				logger.debug("calling pms saveFormXML web service response:"+(new String(buffer.toByteArray())));
			}catch(IOException e){
				logger.error("IOException when writing debug info for pms saveFormXML response.", e);
			}
		}
		
		if(content instanceof XMLContent){
			// A saveFormXML call succeeds when the response is XML and contains no SOAP Fault.
			// Nothing from the body is returned.
			checkForSoapFault((XMLContent)content, "saveFormXML");
			if (counter == 0) {
				if (HttpClientTransportBase.flag) {
					counter++;
					DeliveryOptionsBean.counter = counter;
				}
			}
			return;
		}
		// Reached only when the response is not XML.
		throw new FormsException("calling PMS web service saveFormXML returned non-xml response: "+content.toString());	
	}

	private XMLContent buildSaveFormXMLRequest(String sessionKey, String instanceDataXML) throws FormsException {
		//get the request document node 
		try{
			// Clones the saveFormXML template and fills in the first sessionKey and formXML
			// elements under its top element, in the same way as the getFormXML request.
			XMLContent newRequest = contentFactory.createXMLContent((Document)saveFormXMLRequest.getDocument().cloneNode(true));
			Node saveFormXMLElement = newRequest.getDocument().getElementsByTagNameNS(PMS_NAMESPACE, SAVE_FORMS_XML_ELEMENT_TOP).item(0);
			
			//set session key
			NodeList nodes = DOMUtils.getElementsByTagName(saveFormXMLElement, REQUEST_ELEMENT_SESSION_KEY);
			Element sessionKeyElement = (Element) nodes.item(0);
			DomUtil.setNodeText(sessionKeyElement, sessionKey);
			
			//set form instance xml data
			nodes = DOMUtils.getElementsByTagName(saveFormXMLElement, REQUEST_ELEMENT_FORM_XML);
			Element formXMLElement = (Element) nodes.item(0);
			DomUtil.setNodeText(formXMLElement, instanceDataXML);
			return newRequest;
		}catch(FormsException e){
			throw new FormsException("failed to create saveFormXML request.", e);	
		}
	}
}
